package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PreBidRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private class BidderInformationFetcher(
    private val listener: PartnerController_New.BidderInformationFetchCompleteListener,
    private val controller: PartnerController_New,
    private val context: Context,
    private val request: PreBidRequest
) {

    /**
     * Executes the bid token fetching across all partners.
     *
     * Return type is [Unit] since the data will be modified in place via [PartnerController_New.bidTokens]
     */
    suspend fun fetch() {

        val metricsDataSet = mutableSetOf<Metrics>()
        // Child coroutines inherit this dispatcher, so their writes to bidTokens and to each
        // Metrics resume on the main thread.
        val dispatcher = Dispatchers.Main

        withContext(dispatcher) {
            // Exceeding prebidFetchTimeoutMs cancels every pending fetch and ends this block with
            // null, so the listener and metrics posting below still run.
            withTimeoutOrNull(controller.prebidFetchTimeoutMs) {
                // Fetch bid tokens asynchronously across all partners, and wait for results.
                // If operation fails, [CoroutineExceptionHandler] will be invoked
                controller.adapters.keys.map { adNetworkKey ->
                    val metrics = Metrics(adNetworkKey, Endpoints.URL.Sdk.Event.PREBID)
                    // Added before the fetch starts, so every adapter key gets a metrics entry
                    // even if its adapter is gone at lookup.
                    metricsDataSet.add(metrics)

                    async {
                        val startFetchTime = System.currentTimeMillis()
                        // A key removed from adapters after the map started yields null here. No
                        // token is written, but the duration is still recorded.
                        controller.adapters[adNetworkKey]?.let { adapter ->
                            // Start a pre-bid fetch attempt with the given partner `n` adapter
                            metrics.start = System.currentTimeMillis()

                            // The fetch request executed asynchronously, and we await for the result.
                            // If the task fails, the error is caught below and recorded in the metrics.
                            controller.bidTokens[adNetworkKey] =
                                try {
                                    // If the call is successful but the data retrieved is invalid (empty, incorrect format, etc)
                                    //  we will add to the pre-bid hashmap assuming the data is correctly formatted.
                                    val partnerData = adapter.fetchBidderInformation(context, request)
                                    metrics.end = System.currentTimeMillis()
                                    metrics.success = true
                                    partnerData

                                } catch (ex: Exception) {
                                    metrics.end = System.currentTimeMillis()
                                    metrics.success = false
                                    metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                                    metrics.errorMessage = ex.message
                                    // A failing partner still gets an entry in bidTokens, holding
                                    // an empty map.
                                    emptyMap()
                                }
                        }
                        // Measured from before the adapter lookup, e.g. start 1000 and now 1250
                        // gives 250 ms.
                        val duration = System.currentTimeMillis() - startFetchTime
                        metrics.duration = duration
                        duration
                    }
                }.awaitAll()
            }
        }

        // Reaches this point when all the fetches are finished one way or another
        // Data has been mutated inside [PartnerController_New.bidTokens]

        listener.onBidderInformationFetched()
        // Posted only after the listener has been notified.
        LogController.postMetricsData(metricsDataSet)
    }
}
