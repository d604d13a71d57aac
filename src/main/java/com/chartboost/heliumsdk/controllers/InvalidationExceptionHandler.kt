/*
 * Serves as a coroutine exception handler for one partner ad's invalidation, writing an uncaught
 * exception to the error log without posting any metrics.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class InvalidationExceptionHandler(private val ad: PartnerAd) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // The partner ID and placement come from the ad given at construction, so each handler
        // instance describes exactly one ad.
        LogController.e(
            "Invalidation failed for ${ad.request.partnerId} and Helium placement ${ad.request.heliumPlacement}. Error: ${exception.message}."
        )
    }
}
