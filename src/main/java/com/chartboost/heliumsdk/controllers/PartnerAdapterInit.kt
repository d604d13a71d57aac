package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerConfiguration

/**
 * Attempt to initialize a single partner adapter.
 *
 * @param adapterId The adapter id of the partner adapter to initialize.
 * @param partnerConfigurationMap The map of all configurations by partner ID.
 * @param metrics The Metrics object to collect the time information on this initialization.
 * @param context The [Context] to pass to the adapter during initialization.
 *
 * @return Duration between when the function was called and the function returned.
 */
internal suspend fun PartnerController_New.initPartnerAdapter(
    adapterId: String,
    partnerConfigurationMap: Map<String, PartnerConfiguration>,
    metrics: Metrics,
    context: Context
): Long {
    val startTime = System.currentTimeMillis()
    // An unknown adapter id or a partner with no configuration skips setUp, leaving metrics.start
    // unset, but the duration is still recorded.
    adapters[adapterId]?.let { adapter ->
        partnerConfigurationMap[adapter.partnerId]?.let { config ->
            metrics.start = System.currentTimeMillis()
            setUp(
                context = context,
                adapter = adapter,
                config = config,
                metrics = metrics
            )
        }
    }
    // Stored in metrics and returned, e.g. a start of 1000 and a return at 1250 give 250.
    return (System.currentTimeMillis() - startTime).also { metrics.duration = it }
}
