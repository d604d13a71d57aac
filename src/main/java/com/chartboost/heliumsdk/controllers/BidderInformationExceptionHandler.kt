/*
 * Serves as a coroutine exception handler: any uncaught exception from a coroutine running with it
 * becomes a failed PREBID metrics event tagged PARTNER_ERROR.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class BidderInformationExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * No partner or auction is known here, so both IDs are sent as null and only the exception
     * message describes the failure.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // Log fetch exception
        LogController.postMetricsDataForFailedEvent(
            partnerId = null,
            eventType = Endpoints.URL.Sdk.Event.PREBID,
            auctionId = null,
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR,
            errorMessage = exception.message
        )
    }
}
