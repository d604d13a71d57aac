package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdapter

/**
 * Runs one invalidation. If adapter.invalidate throws, handleInvalidationResult is not reached and
 * the exception propagates to the caller's scope.
 */
private class InvalidateAdTask(
    private val adapter: PartnerAdapter,
    private val ad: PartnerAd,
    private val controller: PartnerController_New
) {
    /**
     * Executes the ad invalidation on the given PartnerAdapter
     * The result is handled by [PartnerController_New.handleInvalidationResult]
     */
    suspend fun invalidate() {
        // Invalidate the ad asynchronously, and wait for the result
        val invalidateResult = adapter.invalidate(ad)
        // The result is reported against the ad's Helium placement.
        controller.handleInvalidationResult(invalidateResult, ad.request.heliumPlacement)
    }
}
