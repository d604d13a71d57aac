/*
 * Serves as a coroutine exception handler for one partner ad load. On an uncaught exception it
 * first drops the placement's entry from the controller's partnerAds. It then reports a failed
 * LOAD metrics event carrying the request's partner ID and the auction ID supplied at
 * construction.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoadExceptionHandler(
    private val controller: PartnerController_New,
    private val request: PartnerAdLoadRequest,
    private val auctionId: String
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Removal is keyed only by heliumPlacement, so whatever partner ad is stored under that
     * placement is discarded, whichever request produced it.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // Remove the partner ad for this placement since the load failed.
        controller.partnerAds.remove(request.heliumPlacement)

        // Log fetch exception
        LogController.postMetricsDataForFailedEvent(
            partnerId = request.partnerId,
            eventType = Endpoints.URL.Sdk.Event.LOAD,
            auctionId = auctionId,
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR,
            errorMessage = exception.message
        )

    }
}
