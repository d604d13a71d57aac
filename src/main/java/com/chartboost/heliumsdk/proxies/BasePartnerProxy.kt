package com.chartboost.heliumsdk.proxies

import android.content.Context
import android.view.View
import com.chartboost.heliumsdk.HeliumSdk
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.controllers.PrivacyController
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.Bid
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.Partner
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PreBidSettings
import com.chartboost.heliumsdk.utils.HeliumAdapter
import com.chartboost.heliumsdk.utils.LogController
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * This class is the base class for any partner SDK. It defines providers all the functions for any partner SDK.
 */
abstract class BasePartnerProxy(
    @JvmField var partner: Partner, // provides the partner information.
    @JvmField var partnerProxyListener: PartnerProxyListener,
    adapterClassPath: String?
) {

    /**
     * InitializationStatus for each ad network.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class InitializationStatus {
        companion object {
            const val IDLE = 0
            const val INITIALIZING = 1
            const val INITIALIZED = 2
            const val FAILED = 3
            const val SKIPPED = 4
        }
    }


    /**
     * Listener used to communicate any updates from the given proxy.
     */
    interface PartnerProxyListener {
        /**
         *      Triggered after the partner finishes initialization
         * @param partner provides the partner information.
         * @param helium_error provides the error info.
         */
        fun onPartnerProxySetupComplete(partner: Partner, helium_error: HeliumAdError?)

        /**
         *      OnPartnerProxyLoadedAd callback, trigger when Ad is ready to display from partner side.
         * @param bid The Bid which is loaded.
         * @param adView carries the adView if adView of the partner is not null.
         * @param heliumAdError it carries error information.
         */
        fun onPartnerProxyLoadedAd(
            bid: Bid,
            adView: View?,
            heliumAdError: HeliumAdError?
        )

        /**
         *   Triggered when the partners shows an ad from Helium.
         * @param partnerName The name of partner.
         * @param adIdentifier carries the placement name and ad type.
         * @param error it carries error information.
         */
        fun onPartnerProxyShowedAd(
            partnerName: String,
            adIdentifier: AdIdentifier,
            error: HeliumAdError?
        )

        /**
         *   Provides a callback after an impression has been recorded by a partner SDK.
         * @param adIdentifier carries the placement name and ad type.
         * @param ilrdJson ILRD data
         * @param error it carries error information.
         */
        fun onPartnerProxyRecordedImpression(
            adIdentifier: AdIdentifier,
            ilrdJson: JSONObject?,
            error: HeliumAdError?
        )

        /**
         *  Triggered when the partners notify the user is being rewarded.
         * @param adIdentifier carries the placement name and ad type.
         * @param bid The bid which is rewarded.
         * @param reward ad reward.
         * @param error it carries error information.
         */
        fun onPartnerProxyRewarded(
            adIdentifier: AdIdentifier,
            reward: String,
            bid: Bid,
            error: HeliumAdError?
        )

        /**
         *  OnPartnerProxyClosed, triggers when the an ad from partner has been dismissed.
         * @param adIdentifier carries the placement name and ad type.
         * @param error it carries error information.
         */
        fun onPartnerProxyClosedAd(
            adIdentifier: AdIdentifier,
            error: HeliumAdError?
        )

        /**
         * Called when the user clicks on an ad.
         * @param adIdentifier The ad identifier
         * @param error provides any error encountered in a click event
         */
        fun onPartnerProxyClickedAd(adIdentifier: AdIdentifier, error: HeliumAdError?)
    }

    /**
     * Listener used by the proxy to communicate any updates with a specific partner SDK.
     */
    interface PartnerAdapterAdListener {
        /**
         *  OnAdapterLoadedAd callback, trigger when Ad is ready to display from partner side.
         * @param ad carries the ad object of the loaded ad.
         * @param error it carries error information.
         */
        fun onAdapterLoadedAd(ad: Any?, error: HeliumAdError?)

        /**
         *  OnAdapterShowedAd callback, triggers when the partner SDK shows an ad.
         * @param ad carries the ad object.
         * @param error it carries error information.
         */
        fun onAdapterShowedAd(ad: Any?, error: HeliumAdError?)

        /**
         *   OnAdapterClickedAd callback, triggers when the partners notify an ad has been clicked.
         * @param ad carries the ad object.
         * @param error it carries error information.
         */
        fun onAdapterClickedAd(ad: Any?, error: HeliumAdError?)

        /**
           OnAdapterClosedAd, triggers when the an ad from partner has been dismissed.
         * @param ad carries the ad object.
         * @param error it carries error information.
         */
        fun onAdapterClosedAd(ad: Any?, error: HeliumAdError?)

        /**
         *   OnAdapterRewardedAd, triggers when the partners notify the user is being rewarded.
         * @param ad carries the ad object.
         * @param reward Reward amount.
         * @param error it carries error information.
         */
        fun onAdapterRewardedAd(ad: Any?, reward: String, error: HeliumAdError?)

        /**
           OnAdapterRecordedImpression, triggers when an impression has been recorded.
         * @param ad carries the ad object.
         * @param error it carries error information.
         */
        fun onAdapterRecordedImpression(ad: Any?, error: HeliumAdError?)
    }

    /**
     * Listener used to communicate internally any updates from the partner SDKs.
     */
    interface PartnerAdapterInitListener {
        /**
         * OnAdapterInit callback, trigger when Ad is initialized or failed to init partner SDK.
         * @param error it carries error information.
         */
        fun onAdapterInit(error: Error?)
    }

    /**
     * Resolved once in init from HeliumAdapter and invoked on partnerAdapter by reflection. A null
     * entry turns that operation into a no-op.
     */
    private var setUpMethod: Method? = null
    private var invalidateMethod: Method? = null
    private var loadMethod: Method? = null
    private var showMethod: Method? = null
    private var readyToShowMethod: Method? = null
    private var setGdprMethod: Method? = null
    private var setUserConsentMethod: Method? = null
    private var setCcpaMethod: Method? = null
    private var setCoppaMethod: Method? = null

    @JvmField
    val validAdTypes: MutableSet<Int> = HashSet()

    private var partnerAdapter: Any? = null
    private var partnerAdapterClass: Class<*>? = null

    /**
     * Values are never null, because ConcurrentHashMap rejects null. Lookups depend on Bid
     * equality.
     */
    private val cachedAds = ConcurrentHashMap<Bid, Any>()

    @JvmField
    var startUpTime: Long = 0

    @JvmField
    @InitializationStatus
    var initializationStatus: Int = InitializationStatus.IDLE

    /**
     * A error message providing failure details.
     */
    @JvmField
    var initializationMessage: String? = null

    /**
     * The initialization metrics for the given partner.
     */
    var initMetrics: Metrics? = null

    /**
     * Load metrics for this partner.
     */
    var loadMetrics: Metrics? = null

    /**
     * Show metrics for this partner.
     */
    var showMetrics: Metrics? = null

    /**
     * Expiration metrics for this partner.
     */
    var expirationMetrics: Metrics? = null

    @JvmField
    var didAttemptInit = false

    init {
        try {
            val helium_adapter_method_count = HeliumAdapter::class.java.declaredMethods.size
            // The reflective lookups only run when HeliumAdapter declares exactly
            // HELIUM_ADAPTER_METHOD_COUNT methods. On any other count every Method stays null, and
            // each later "?.invoke" silently does nothing. For setUp, that means the init listener
            // is never handed over, so no completion callback arrives from it.
            if (helium_adapter_method_count == HELIUM_ADAPTER_METHOD_COUNT) {
                setUpMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "setUp",
                    Context::class.java,
                    HashMap::class.java,
                    PartnerAdapterInitListener::class.java
                )
                invalidateMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "invalidate",
                    Context::class.java, Any::class.java
                )
                loadMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "load",
                    Context::class.java,
                    Int::class.javaPrimitiveType,
                    Bid::class.java,
                    PartnerAdLoadRequest::class.java,
                    PartnerAdapterAdListener::class.java
                )
                showMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "show",
                    Context::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Any::class.java,
                    PartnerAdapterAdListener::class.java
                )
                readyToShowMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "readyToShow",
                    Int::class.javaPrimitiveType,
                    Any::class.java
                )
                setGdprMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "setGDPR",
                    Boolean::class.javaPrimitiveType
                )
                setUserConsentMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "setUserConsent",
                    Boolean::class.javaPrimitiveType
                )
                setCcpaMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "setCCPA",
                    Boolean::class.javaPrimitiveType
                )
                setCoppaMethod = HeliumAdapter::class.java.getDeclaredMethod(
                    "setCOPPA",
                    Boolean::class.javaPrimitiveType
                )
            } else {
                setUpMethod = null
                invalidateMethod = null
                loadMethod = null
                showMethod = null
                readyToShowMethod = null
                setGdprMethod = null
                setUserConsentMethod = null
                setCcpaMethod = null
                setCoppaMethod = null
            }
        } catch (ignored: NoSuchMethodException) {
        }
        if (adapterClassPath != null) {
            try {
                // The adapter path is resolved relative to HELIUM_PACKAGE, e.g. "a.B" becomes
                // "com.chartboost.heliumsdk.a.B". newInstance needs a public no-argument
                // constructor.
                val className = HELIUM_PACKAGE + "." + adapterClassPath
                val adapterClass = Class.forName(className)
                partnerAdapter = adapterClass.newInstance()
                partnerAdapterClass = adapterClass
            } catch (e: Exception) {
                // This failure is reported from inside the constructor, before the proxy is fully
                // built. partnerAdapter stays null, so every later call takes its "not linked"
                // branch.
                partnerProxyListener.onPartnerProxySetupComplete(
                    partner, HeliumAdError(
                        "Cannot find " + partner
                            .prettyName.toString() + " adapter", 8
                    )
                )
            }
        }
    }

    /**
     * Get the initialization status string value.
     */
    fun initializationStatus(): String {
        return when (initializationStatus) {
            InitializationStatus.IDLE -> "IDLE"
            InitializationStatus.INITIALIZING -> "INITIALIZING"
            InitializationStatus.INITIALIZED -> "INITIALIZED"
            InitializationStatus.FAILED -> "FAILED"
            InitializationStatus.SKIPPED -> "SKIPPED"
            else -> "UNKNOWN"
        }
    }

    /**
     * Invalidate method, Helium will call the partners invalidate function. to destroy the  ad.
     * @param bid The bid which needs to be destroyed.
     */
    open fun invalidate(bid: Bid) {
        // A missing cached ad is reported through the show callback with code 11. A missing
        // adapter or a thrown exception is reported through the load callback with code 8.
        if (partnerAdapter != null) {
            try {
                val ad = getCachedAd(bid)
                if (ad == null) {
                    partnerProxyListener.onPartnerProxyShowedAd(
                        bid.partnerName,
                        bid.adIdentifier,
                        HeliumAdError(
                            "${partner.prettyName} invalidate Error",
                            11
                        )
                    )
                } else {
                    // The context may be null here; it is passed on unchecked.
                    invalidateMethod?.invoke(partnerAdapter, HeliumSdk.getContext(), ad)
                }
            } catch (e: Exception) {
                partnerProxyListener.onPartnerProxyLoadedAd(
                    bid,
                    null, HeliumAdError("${partner.prettyName} invalidate Error", 8)
                )
            }
        } else {
            partnerProxyListener.onPartnerProxyLoadedAd(
                bid,
                null, HeliumAdError("${partner.prettyName} invalidate Error", 8)
            )
        }
    }

    /**
     * Whether the partner has finished initializing.
     * @return the init status as true or false.
     */
    fun isReady(): Boolean {
        return initializationStatus == InitializationStatus.INITIALIZED
    }

    /**
     * Load method will be called for the partners to get the ads.
     * @param bid The bid for which ad needs to load.
     * @param partnerAdLoadRequest It has the information about the ad.
     */
    open fun load(bid: Bid, partnerAdLoadRequest: PartnerAdLoadRequest) {
        val context = HeliumSdk.getContext()
        if (partnerAdapter != null && context != null) {
            try {
                // When loadMethod is null, nothing is invoked and no load callback is ever made
                // for this bid.
                loadMethod?.invoke(
                    partnerAdapter,
                    context,
                    bid.adIdentifier.adType,
                    bid,
                    partnerAdLoadRequest,
                    createPartnerAdapterAdListener(bid)
                )
            } catch (e: Exception) {
                // Method.invoke wraps whatever the adapter throws in InvocationTargetException, so
                // the adapter's own message is on e.cause. If start is null, the duration equals
                // the raw end timestamp. Otherwise, e.g. start 1000 and end 1250 give 250.
                loadMetrics?.end = System.currentTimeMillis()
                loadMetrics?.duration = loadMetrics?.end?.minus(loadMetrics?.start ?: 0) ?: 0
                loadMetrics?.success = false
                loadMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                loadMetrics?.errorMessage = e.cause?.message
                partnerProxyListener.onPartnerProxyLoadedAd(
                    bid,
                    null, HeliumAdError("${partner.prettyName} load Error", 8)
                )
            }
        } else {
            loadMetrics?.end = System.currentTimeMillis()
            loadMetrics?.duration = loadMetrics?.end?.minus(loadMetrics?.start ?: 0) ?: 0
            loadMetrics?.success = false
            loadMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_SDK_NOT_LINKED
            loadMetrics?.errorMessage = "${partner.prettyName} load Error"
            partnerProxyListener.onPartnerProxyLoadedAd(
                bid,
                null, HeliumAdError("${partner.prettyName} load Error", 8)
            )
        }
    }

    /**
     * Show method is used by Helium to trigger when the Ad needs to show on the device.
     * @param bid the bid which needs to show on the screen.
     */
    open fun show(bid: Bid) {
        if (partnerAdapter != null) {
            try {
                val ad = getCachedAd(bid)
                val context = HeliumSdk.getContext()
                // A missing cached ad or context is reported with code 11. A thrown exception, or
                // no adapter at all, is reported with code 8.
                if (ad != null && context != null) {
                    showMethod?.invoke(
                        partnerAdapter, context, bid.partnerPlacementName,
                        bid.adIdentifier.adType, ad, createPartnerAdapterAdListener(bid)
                    )
                } else {
                    partnerProxyListener.onPartnerProxyShowedAd(
                        bid.partnerName,
                        bid.adIdentifier,
                        HeliumAdError("${partner.prettyName} show Error", 11)
                    )
                }
            } catch (e: Exception) {
                showMetrics?.success = false
                showMetrics?.end = System.currentTimeMillis()
                showMetrics?.duration = showMetrics?.end?.minus(showMetrics?.start ?: 0) ?: 0
                showMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                showMetrics?.errorMessage = e.cause?.message
                partnerProxyListener.onPartnerProxyShowedAd(
                    bid.partnerName,
                    bid.adIdentifier,
                    HeliumAdError("${partner.prettyName} show Error", 8)
                )
            }
        } else {
            showMetrics?.success = false
            showMetrics?.end = System.currentTimeMillis()
            showMetrics?.duration = showMetrics?.end?.minus(showMetrics?.start ?: 0) ?: 0
            showMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_SDK_NOT_LINKED
            showMetrics?.errorMessage = "${partner.prettyName} show error"
            partnerProxyListener.onPartnerProxyShowedAd(
                bid.partnerName,
                bid.adIdentifier,
                HeliumAdError("${partner.prettyName} show Error", 8)
            )
        }
    }

    private val bidderConstants: HashMap<String, String>
        get() {
            if (partnerAdapter == null) {
                return HashMap()
            }
            try {
                // Any cast failure lands in the catch and yields an empty map. A caller therefore
                // always gets a non-null map.
                return (partnerAdapter as HeliumAdapter?)?.bidderConstants as HashMap<String, String>? ?: HashMap()
            } catch (e: Exception) {
                LogController.d("Failed to get bidder constants: $e")
            }
            return HashMap()
        }

    /**
     * Helium will provides the legal obligation status of the user.
     * @param gdpr the int value represents true or false.
     */
    open fun setGdpr(gdpr: Int) {
        // Unset skips the call, so the adapter keeps its own default. True maps to true and any
        // other value maps to false.
        if (partnerAdapter == null || gdpr == PrivacyController.PrivacySetting.Unset.value) {
            return
        }
        try {
            setGdprMethod?.invoke(
                partnerAdapter,
                gdpr == PrivacyController.PrivacySetting.True.value
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Helium will provides the GDPR obligation status of the user.
     * @param hasGivenGDPRConsent the boolean value.
     */
    open fun setUserConsent(hasGivenGDPRConsent: Boolean?) {
        if (partnerAdapter == null) {
            return
        }
        try {
            // The target takes a primitive boolean, so invoking with null throws
            // IllegalArgumentException. That is swallowed, and a null consent therefore never
            // reaches the adapter.
            setUserConsentMethod?.invoke(partnerAdapter, hasGivenGDPRConsent)
        } catch (e: Exception) {
        }
    }

    /**
     * Helium will provides the CCPA obligation status of the user.
     * @param hasGivenCCPAConsent the boolean value.
     */
    open fun setCcpa(hasGivenCCPAConsent: Boolean?) {
        if (partnerAdapter == null) {
            return
        }
        try {
            setCcpaMethod?.invoke(partnerAdapter, hasGivenCCPAConsent)
        } catch (e: Exception) {
        }
    }

    /**
     * Helium will provides the COPPA obligation status of the user.
     * @param isSubjectToCoppa the boolean value.
     */
    open fun setCOPPA(isSubjectToCoppa: Boolean?) {
        if (partnerAdapter == null) {
            return
        }
        try {
            setCoppaMethod?.invoke(partnerAdapter, isSubjectToCoppa)
        } catch (e: Exception) {
        }
    }

    /**
     * Called when the Helium SDK sets up from the partner application.
     */
    open fun setUp() {
        // The status is set before the checks. onAdapterInit moves it to INITIALIZED or FAILED,
        // and the failure branches below set FAILED before they report through the listener.
        initializationStatus = InitializationStatus.INITIALIZING
        val context = HeliumSdk.getContext()
        if (partnerAdapter != null && context != null) {
            try {
                setUpMethod?.invoke(
                    partnerAdapter,
                    context, partner.credentials,
                    partnerAdapterInitListener
                )
                // These are read right after setUp returns, which may be before the adapter's init
                // listener fires.
                partner.version = (partnerAdapter as HeliumAdapter?)?.version
                partner.adapter_version = (partnerAdapter as HeliumAdapter?)?.adapterVersion
            } catch (e: Exception) {
                initializationStatus = InitializationStatus.FAILED
                initMetrics?.end = System.currentTimeMillis()
                initMetrics?.duration = initMetrics?.end?.minus(initMetrics?.start ?: 0) ?: 0
                initMetrics?.success = false
                initMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                initMetrics?.errorMessage = e.cause?.message
                partnerProxyListener.onPartnerProxySetupComplete(
                    partner,
                    HeliumAdError(
                        "${partner.prettyName} failed setup due to incorrect SDK integration",
                        8
                    )
                )
            }
        } else {
            initializationStatus = InitializationStatus.FAILED
            initMetrics?.end = System.currentTimeMillis()
            initMetrics?.duration = initMetrics?.end?.minus(initMetrics?.start ?: 0) ?: 0
            initMetrics?.success = false
            initMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_SDK_NOT_LINKED
            initMetrics?.errorMessage = "${partner.prettyName} failed setup due to incorrect Adapter integration"
            partnerProxyListener.onPartnerProxySetupComplete(
                partner,
                HeliumAdError(
                    "${partner.prettyName} failed setup due to incorrect Adapter integration",
                    8
                )
            )
        }
    }

    private fun createPartnerAdapterAdListener(bid: Bid): PartnerAdapterAdListener {
        return object : PartnerAdapterAdListener {
            override fun onAdapterLoadedAd(ad: Any?, error: HeliumAdError?) {
                loadMetrics?.end = System.currentTimeMillis()
                loadMetrics?.duration = loadMetrics?.end?.minus(loadMetrics?.start ?: 0) ?: 0
                // An error wins even when an ad object is also supplied. The ad is then not
                // cached, and any earlier entry for this bid is dropped.
                loadMetrics?.success = error == null
                if (error != null) {
                    loadMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                    loadMetrics?.errorMessage = error.message
                    partnerProxyListener.onPartnerProxyLoadedAd(bid, null, error)
                    cachedAds.remove(bid)
                } else if (ad == null) {
                    loadMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                    loadMetrics?.errorMessage = HeliumErrorCode.PARTNER_ERROR.message
                    partnerProxyListener.onPartnerProxyLoadedAd(
                        bid,
                        null, HeliumAdError("onPartnerLoadedAdError", 7)
                    )
                    cachedAds.remove(bid)
                } else if (bid.adIdentifier.adType == 2 && ad is View) {
                    // Ads of type 2 that come as a View are passed on with that view
                    cachedAds[bid] = ad
                    partnerProxyListener.onPartnerProxyLoadedAd(bid, ad, null)
                } else {
                    cachedAds[bid] = ad
                    partnerProxyListener.onPartnerProxyLoadedAd(bid, null, null)
                }
            }

            override fun onAdapterShowedAd(ad: Any?, error: HeliumAdError?) {
                showMetrics?.success = error == null
                showMetrics?.end = System.currentTimeMillis()
                showMetrics?.duration = showMetrics?.end?.minus(showMetrics?.start ?: 0) ?: 0
                if (error != null) {
                    showMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                    showMetrics?.errorMessage = error.message
                }
                partnerProxyListener.onPartnerProxyShowedAd(
                    bid.partnerName,
                    bid.adIdentifier,
                    error
                )
            }

            override fun onAdapterClickedAd(ad: Any?, error: HeliumAdError?) {
                // The adapter's error is not forwarded here, so a click or close is always
                // reported without an error.
                partnerProxyListener.onPartnerProxyClickedAd(bid.adIdentifier, null)
            }

            override fun onAdapterClosedAd(ad: Any?, error: HeliumAdError?) {
                partnerProxyListener.onPartnerProxyClosedAd(bid.adIdentifier, null)

                // Remove every cached ad whose ad identifier equals the bid's
                for (cachedBid in cachedAds.keys) {
                    if (cachedBid.adIdentifier == bid.adIdentifier) {
                        cachedAds.remove(cachedBid)
                    }
                }
            }

            override fun onAdapterRewardedAd(ad: Any?, reward: String, error: HeliumAdError?) {
                val adIdentifier = bid.adIdentifier
                // A reward is forwarded only for ad type 1. Reward callbacks for other types are
                // dropped.
                if (adIdentifier.adType == 1) {
                    partnerProxyListener.onPartnerProxyRewarded(adIdentifier, reward, bid, null)
                }
            }

            override fun onAdapterRecordedImpression(ad: Any?, error: HeliumAdError?) {
                // getUpdatedBid looks up a cached bid with the same placement name and ad type, so
                // the impression carries the ILRD of the bid actually loaded. If there is none, it
                // falls back to the given bid.
                partnerProxyListener.onPartnerProxyRecordedImpression(
                    bid.adIdentifier, getUpdatedBid(bid).ilrd, error
                )
            }
        }
    }

    private val partnerAdapterInitListener: PartnerAdapterInitListener =
        object : PartnerAdapterInitListener {
            override fun onAdapterInit(error: Error?) {
                initMetrics?.end = System.currentTimeMillis()
                initMetrics?.duration = initMetrics?.end?.minus(initMetrics?.start ?: 0) ?: 0
                initMetrics?.success = error == null
                if (error == null) {
                    initializationStatus = InitializationStatus.INITIALIZED
                    partnerProxyListener.onPartnerProxySetupComplete(partner, null)
                    // The listener is told of success before the bidder constants are merged, so
                    // it sees partner.bidderConstants without them.
                    partner.bidderConstants.putAll(bidderConstants)
                } else {
                    initMetrics?.heliumErrorCode = HeliumErrorCode.PARTNER_SDK_NOT_INITIALIZED
                    initMetrics?.errorMessage = error.message
                    initializationStatus = InitializationStatus.FAILED
                    initializationMessage = error.message
                    partnerProxyListener.onPartnerProxySetupComplete(
                        partner,
                        HeliumAdError(
                            "[Helium][${partner.prettyName}] Partner failed setup: ${error.message}",
                            7
                        )
                    )
                }
            }
        }

    /**
     * Used by Helium to remove the ads when the ad is no longer being used.
     * @param ad the ad which needs to be destroyed.
     */
    open fun invalidate(ad: Any) {
        if (partnerAdapter != null) {
            try {
                // Failures here are only logged, since this overload has no bid to report against.
                invalidateMethod?.invoke(partnerAdapter, HeliumSdk.getContext(), ad)
            } catch (e: Exception) {
                LogController.w("Ignoring exception when invalidating ad. $e")
            }
        }
    }

    /**
     * Called when the application that the Helium SDK is running in receives
     * a call to onBackPressed
     * @return the result onBackPressed
     */
    abstract fun onBackPressed(): Boolean

    /**
     * Fetches the partner placement name from the given string.
     * @param value the string to extract the placement name from.
     */
    abstract fun extractPartnerPlacementName(value: String): String?

    private fun getCachedAd(bid: Bid): Any? {
        // The exact Bid key is tried first. Failing that, any cached bid with the same partner
        // placement name and ad type is taken. Every such match is removed, and the last one found
        // is stored again under this bid, so the ad follows the newest bid for that placement.
        var ad: Any? = cachedAds[bid]
        if (ad == null) {
            for (cachedBid in cachedAds.keys) {
                if (bid.partnerPlacementName == cachedBid.partnerPlacementName && bid.adIdentifier.adType == cachedBid.adIdentifier.adType) {
                    ad = cachedAds.remove(cachedBid)
                }
            }
            if (ad != null) {
                cachedAds[bid] = ad
            }
        }
        return ad
    }

    open fun readyToShow(bid: Bid): Boolean {
        if (partnerAdapter == null) {
            return false
        }
        // getCachedAd can move the cached ad under this bid, so even a readiness check changes the
        // cache keys.
        val cachedAd = getCachedAd(bid) ?: return false
        try {
            val psa = readyToShowMethod?.invoke(partnerAdapter, bid.adIdentifier.adType, cachedAd)
                ?: return false
            if (psa is Boolean) {
                return psa
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    /**
     * pre-bid for this partner.
     * @param preBidSettings the pre-bid setting
     */
    open fun preBid(preBidSettings: PreBidSettings) {
        val adapter = partnerAdapter ?: return
        val context = HeliumSdk.getContext() ?: return
        // A new Main-dispatcher scope is created for each call and never cancelled. A failed cast
        // or a throw from preBid ends up in the handler and is only logged.
        val uiThreadScope = CoroutineScope(Dispatchers.Main)
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            LogController.w("${partner.prettyName} pre bid failed for ${preBidSettings.partnerName} placement ${preBidSettings.adIdentifier.placementName} with error: $throwable")
        }
        uiThreadScope.launch(coroutineExceptionHandler) {
            (adapter as HeliumAdapter).preBid(context, preBidSettings)
        }
    }

    private fun getUpdatedBid(bid: Bid): Bid {
        for (cachedBid in cachedAds.keys) {
            if (bid.partnerPlacementName == cachedBid.partnerPlacementName && bid.adIdentifier.adType == cachedBid.adIdentifier.adType) {
                return cachedBid
            }
        }
        return bid
    }

    suspend fun updateBidderInfo(
        adIdentifier: AdIdentifier,
        metrics: Metrics,
    ): Unit = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        // The config value is in seconds and the timeout in milliseconds, e.g. 3 seconds gives
        // 3000 ms.
        val timeout = AppConfig.prebidFetchTimeoutSeconds * 1000L
        val resolution =
            withTimeoutOrNull(timeout) {
                // withTimeoutOrNull yields null on timeout. It also yields null when
                // partnerAdapter is null, because let is skipped, so a missing adapter is recorded
                // as a timeout too. Both try and catch end in an assignment and yield Unit, so a
                // failure inside them is not treated as a timeout.
                partnerAdapter?.let {
                    try {
                        val bidderMutables = (it as HeliumAdapter).getBidderMutables(adIdentifier) as HashMap<String, String>?
                        metrics.end = System.currentTimeMillis()
                        metrics.success = true
                        partner.bidderMutables = bidderMutables
                    } catch (exception: Exception) {
                        metrics.end = System.currentTimeMillis()
                        metrics.success = false
                        metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                        metrics.errorMessage = exception.message
                    }
                }
            }
        if (resolution == null) {
            metrics.success = false
            metrics.heliumErrorCode = HeliumErrorCode.PARTNER_SDK_TIMEOUT
            metrics.errorMessage = HeliumErrorCode.PARTNER_SDK_TIMEOUT.message
        }
        // The duration is measured from the start of this call, not from metrics.start, so it
        // includes the switch to the IO dispatcher.
        metrics.duration = System.currentTimeMillis() - startTime
    }

    companion object {
        private const val HELIUM_PACKAGE = "com.chartboost.heliumsdk"

        /**
         * The number of adapter functions
         */
        private const val HELIUM_ADAPTER_METHOD_COUNT = 14
    }
}
