package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.events.AdShownEvent
import kotlinx.coroutines.CancellationException

/**
 * Returns the wall-clock show time in milliseconds. A partner exception is recorded in metrics and
 * posted as an AdShownEvent, not thrown.
 */
internal suspend fun PartnerController_New.showWithMetrics(
    metrics: Metrics,
    adapter: PartnerAdapter,
    context: Context,
    ad: PartnerAd,
    adType: Int,
    heliumPlacement: String,
): Long{
    /* Start show metrics data before the show attempt */
    metrics.start = System.currentTimeMillis()

    // The duration also covers handleShowResult, whereas metrics.end is set before it runs.
    val startTime = System.currentTimeMillis()
    // Only Exception is caught here, and a cancellation is rethrown so the coroutine stops; Errors
    // reach the caller or the coroutine's exception handler.
    try {
        val showResult = adapter.show(context, ad)

        /* Update the metrics datum with any request show info */
        metrics.end = System.currentTimeMillis()

        handleShowResult(showResult, ad.request.format, ad.request.heliumPlacement, metrics)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        /* Update the metrics datum with any requests show failure info */
        metrics.end = System.currentTimeMillis()
        metrics.success = false
        metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
        metrics.errorMessage = e.message

        postToEventBus(
            AdShownEvent(
                AdIdentifier(adType, heliumPlacement),
                HeliumAdError(e.message.toString(), 7)
            )
        )
    }

    /* Calculate show time */
    val duration = System.currentTimeMillis() - startTime
    metrics.duration = duration

    return duration
}
