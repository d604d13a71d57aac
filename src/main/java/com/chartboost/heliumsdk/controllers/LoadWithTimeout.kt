/*
 * Runs loadAttempt under a time limit that getLoadTimeoutMs picks from the request's ad format.
 * Once that limit passes, withTimeout cancels the attempt's coroutine. The duration or Unit that
 * loadAttempt returns is not passed back to the caller.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import kotlinx.coroutines.withTimeout

internal suspend fun PartnerController_New.loadWithTimeout(
    request: PartnerAdLoadRequest,
    auctionId: String,
    lineItemId: String,
    isMediation: Boolean,
    context: Context,
) {
    withTimeout(
        getLoadTimeoutMs(request.format)
    ) {
        loadAttempt(
            request,
            auctionId,
            lineItemId,
            isMediation,
            context,
        )
    }
}
