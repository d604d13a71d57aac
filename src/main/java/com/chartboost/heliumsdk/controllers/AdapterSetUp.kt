package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.requests.Endpoints.URL
import com.chartboost.heliumsdk.events.PartnerSDKStartedEvent
import java.util.Timer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun PartnerController_New.runAdapterSetUp(
    skippedPartnerIds: Set<String>,
    initCompletionReported: Ref.BooleanRef,
    partnerConfigurationMap: Map<String, PartnerConfiguration>,
    context: Context
) {
    // Timer that bounds the time spent in partner SDK init.
    val sdkTimer = Timer()
    // Seconds become milliseconds, so a 10-second timeout waits 10000 ms.
    val waitMillis = 1000L * AppConfig.partnerInitTimeoutSeconds
    // This task shares initCompletionReported with the check after awaitAll, so either the timeout
    // or normal completion reports first.
    val sdkTimeoutTask = PartnerInitTimeoutTask(initCompletionReported, this)
    sdkTimer.schedule(sdkTimeoutTask, waitMillis)

    // Metrics of every partner init, skipped or started
    val metricsList = mutableSetOf<Metrics>()

    // Create SKIPPED metrics for those not to init
    skippedPartnerIds.forEach { adapterId ->
        Metrics(adapterId, URL.Sdk.Event.INITIALIZATION).also { metricsList.add(it) }.apply {
            initStatuses[adapterId] = PartnerController_New.InitializationStatus.SKIPPED
            start = System.currentTimeMillis()
            end = System.currentTimeMillis()
            duration = end?.minus(start ?: 0) ?: 0
            heliumErrorCode = HeliumErrorCode.PARTNER_SDK_INIT_SKIPPED
            errorMessage = HeliumErrorCode.PARTNER_SDK_INIT_SKIPPED.message
        }
        // Removing skipped adapters keeps the job pool below from starting them, while their
        // SKIPPED metrics still get posted.
        adapters.remove(adapterId)
    }

    // Timer that controls how long before posting metrics.
    val metricsTimer = Timer()
    // Scheduled before any init runs, so the post fires after this fixed delay even if some inits
    // are still in progress.
    val metricsTimeout = AppConfig.initializationMetricsPostTimeout * 1000L
    metricsTimer.schedule(
        PartnerMetricsPostTask(metricsList), // TimerTask that posts the metrics.
        metricsTimeout
    )

    // Kick off the background job pool
    coroutineScope {
        // Only adapters left after removing skipped ones; each job's Metrics is added to
        // metricsList before the job starts.
        val jobIds = adapters.keys
        val jobs = jobIds.map { adapterId ->
            val metrics = Metrics(adapterId, URL.Sdk.Event.INITIALIZATION)
            metricsList.add(metrics)
            async {
                // Run init for the respective adapter
                initPartnerAdapter(
                    adapterId = adapterId,
                    partnerConfigurationMap = partnerConfigurationMap,
                    metrics = metrics,
                    context = context
                )
            }
        }

        // Wait for all async tasks to finish
        jobs.awaitAll()
    }

    // Report completion if it wasn't already reported on timeout
    if (!initCompletionReported.element) {
        // Cancelling keeps the timeout task from firing after completion is reported here.
        sdkTimeoutTask.cancel()
        postToEventBus(PartnerSDKStartedEvent(null, true))
        initCompletionReported.element = true
    }
    sdkTimer.cancel()
}
