/*
 * Runs one bid auction per call by building a bid request from the ad parameters and partner data
 * and sending it through the network controller. Success and failure both build a Bids object and
 * post a RankedListReadyEvent on the default EventBus, so listeners get one event either way.
 * Caller headers are attached to the request before it is posted.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.ad.HeliumBannerAd
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.Bids
import com.chartboost.heliumsdk.domain.Keywords
import com.chartboost.heliumsdk.domain.requests.BidRequest
import com.chartboost.heliumsdk.domain.requests.HeliumRequest
import com.chartboost.heliumsdk.events.RankedListReadyEvent
import com.chartboost.heliumsdk.infrastructure.NetworkController
import kotlin.collections.FQZF
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class AuctionController(
    private val partnerController: PartnerController,
    private val partnerController_New: PartnerController_New,
    private val privacyController: PrivacyController,
    private val networkController: NetworkController
) {
    /**
     * Returns nothing; the auction result reaches callers only through the posted event.
     */
    fun performAuction(
        keywords: Keywords,
        adIdentifier: AdIdentifier,
        loadId: String,
        size: HeliumBannerAd.HeliumBannerSize?,
        impressionDepth: Int,
        requestHeaders: Map<String, String>
    ) {
        networkController.postRequest(
            BidRequest(keywords,
                adIdentifier,
                loadId,
                size,
                impressionDepth,
                object : HeliumRequest.HeliumRequestResponseCallback {
                override fun onSuccess(
                    request: HeliumRequest,
                    response: JSONObject,
                    responseHeaders: Map<String, List<String>>
                ) {
                    // Bids sorting follows AppConfig.shouldSortBids, and the event carries
                    // whatever error Bids itself records.
                    val bids = Bids(partnerController, adIdentifier, loadId, size, response, AppConfig.shouldSortBids)
                    EventBus.getDefault().post(RankedListReadyEvent(adIdentifier, bids, bids.error, responseHeaders))
                }

                override fun onFailure(
                    request: HeliumRequest,
                    error: HeliumAdError,
                    responseHeaders: Map<String, List<String>>
                ) {
                    // An empty JSONObject still yields a Bids instance, so listeners never receive
                    // a null list on failure.
                    val bids = Bids(partnerController, adIdentifier, loadId, size, JSONObject(), AppConfig.shouldSortBids)
                    // Unlike the success path, the network error is reported here instead of
                    // bids.error.
                    EventBus.getDefault().post(RankedListReadyEvent(adIdentifier, bids, error, responseHeaders))
                }
            },
                FQZF.Aik(partnerController.partners.values),
                partnerController_New.getAdapters(),
                partnerController_New.getInitStatuses(),
                partnerController_New.getBidTokens(),
                privacyController).apply {
                // Headers are merged inside apply, before postRequest sends the request; a key
                // already in extraHeaders is overwritten by the caller's value.
                extraHeaders.putAll(requestHeaders)
            })
    }
}
