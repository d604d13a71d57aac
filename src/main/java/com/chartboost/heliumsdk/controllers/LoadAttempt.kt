/*
 * Runs one partner ad load for a placement and records its metrics. The adapter is looked up by
 * partner id. When there is none, a failed load event is posted, a failure metric is sent and Unit
 * is returned. Otherwise a Metrics entry is added to the placement's set in loadMetricsDataSets
 * before the load starts, so the entry is kept even if the load throws. The adapter load then runs
 * on the IO dispatcher, and its result goes to handleLoadResult. If it throws, the metrics are
 * marked failed and a failed load event is posted. The elapsed wall time is stored in the metrics
 * and returned.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.PartnerLoadedAdEvent
import com.chartboost.heliumsdk.utils.LogController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Returns the load duration in milliseconds, or Unit when no adapter is registered for the partner */
internal suspend fun PartnerController_New.loadAttempt(
    request: PartnerAdLoadRequest,
    auctionId: String,
    lineItemId: String,
    isMediation: Boolean,
    context: Context,
): Any {
    // A missing adapter is the only path that returns Unit instead of a Long duration, and no
    // Metrics entry is created for it.
    val adapter = adapters[request.partnerId] ?: run {
        postToEventBus(
            PartnerLoadedAdEvent(
                AdIdentifier(adFormatToAdType(request.format), request.heliumPlacement),
                null,
                request.partnerId,
                HeliumAdError(
                    "Adapter not found",
                    7
                )
            )
        )

        LogController.postMetricsDataForFailedEvent(
            request.partnerId,
            Endpoints.URL.Sdk.Event.LOAD,
            auctionId,
            HeliumErrorCode.INTERNAL,
            "Adapter not found",
        )

        return Unit
    }

    val metricsData = Metrics(adapter.partnerId, Endpoints.URL.Sdk.Event.LOAD)

    // Adds to the placement's existing set or creates a new one, so repeated loads for one
    // placement collect their entries side by side.
    if (loadMetricsDataSets[request.heliumPlacement] != null) {
        loadMetricsDataSets[request.heliumPlacement]?.add(metricsData)
    } else {
        loadMetricsDataSets[request.heliumPlacement] = mutableSetOf(metricsData)
    }

    metricsData.auctionId = auctionId
    metricsData.lineItemId = lineItemId
    // The network type comes only from isMediation.
    metricsData.networkType = Metrics.NetworkType.getType(isMediation)
    metricsData.partnerPlacement = request.partnerPlacement

    // startTime is taken before the dispatcher switch, so duration also covers the switch and the
    // result handling, while start and end bracket only the adapter call.
    val startTime = System.currentTimeMillis()
    withContext(Dispatchers.IO) {
        metricsData.start = System.currentTimeMillis()
        try {
            val loadResult: Result<PartnerAd> = adapter.load(
                context,
                request,
                createPartnerAdListener()
            )

            /* Update the metrics datum with any request load info */
            metricsData.end = System.currentTimeMillis()

            handleLoadResult(loadResult, adapter, request.format, request.heliumPlacement, metricsData)

        } catch (e: Exception) {
            // end is set in both branches, so a failed entry still shows how long the failing call
            // ran.
            metricsData.end = System.currentTimeMillis()
            metricsData.success = false
            metricsData.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
            metricsData.errorMessage = e.message

            postToEventBus(
                PartnerLoadedAdEvent(
                    AdIdentifier(adFormatToAdType(request.format), request.heliumPlacement),
                    null,
                    adapter.partnerId,
                    HeliumAdError(
                        e.message.toString(),
                        7
                    )
                )
            )
        }
    }

    /* Calculate load time */
    val duration = System.currentTimeMillis() - startTime
    // For example, a startTime of 1000 and a current time of 1350 give a duration of 350 ms, which
    // is stored here and then returned.
    metricsData.duration = duration

    return duration
}
