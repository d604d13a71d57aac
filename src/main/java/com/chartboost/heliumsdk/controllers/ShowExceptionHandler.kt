/*
 * Handles a show coroutine's uncaught throwables. Each one is reported as a failed show metric
 * with a partner error code for the ad's partner and auction. The placement's entry is then
 * removed from the controller's partnerAds.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The caller supplies the key, which becomes this element's key in the coroutine context.
 */
class ShowExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val ad: PartnerAd,
    private val auctionId: String,
    private val controller: PartnerController_New,
    private val heliumPlacement: String,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * exception.message may be null and is passed to the metric as it is.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        /* LOG SHOW FAILURE */
        LogController.postMetricsDataForFailedEvent(
            ad.request.partnerId,
            Endpoints.URL.Sdk.Event.SHOW,
            auctionId,
            HeliumErrorCode.PARTNER_ERROR,
            exception.message
        )
        // The removal runs only after the failure metric has been posted.
        controller.partnerAds.remove(heliumPlacement)
    }
}
