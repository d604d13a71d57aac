package com.dravodex.sdk.ads

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import com.dravodex.sdk.RewardedListener
import com.dravodex.sdk.SdkState
import com.dravodex.sdk.callbacks.AdCallback
import com.dravodex.sdk.events.CacheError
import com.dravodex.sdk.events.CacheEvent
import com.dravodex.sdk.events.ShowError
import com.dravodex.sdk.events.ShowEvent
import com.dravodex.sdk.impl.AdController
import com.dravodex.sdk.impl.AdControllerFactory
import com.dravodex.sdk.internal.Model.CBError

/**
 * Helium SDK Rewarded Ad Class
 * This class is used to load and cache Rewarded Ads and to show them
 * @property location The location for the Ad
 */
public class Rewarded(override val location: String, private val callback: AdCallback, private val listener: RewardedListener?) : FullscreenAd {

    /**
     * Every use of session sits behind a started-SDK check, so the controller is only created
     * after the SDK has started.
     */
    private val sessionLazy: Lazy<AdController> = lazy { AdControllerFactory.create(listener) }
    /**
     * Callbacks are delivered on the main thread, always after the calling method has returned.
     */
    private val mainHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

    /**
     * Reports SESSION_NOT_STARTED through onAdLoaded when isLoad is true, otherwise through
     * onAdShown. If posting throws, the callback is lost and only logged.
     */
    private fun postSessionNotStarted(isLoad: Boolean) {
        try {
            mainHandler.post {
                when (isLoad) {
                    true -> callback.onAdLoaded(
                        CacheEvent(null, this),
                        CacheError(CacheError.Code.SESSION_NOT_STARTED)
                    )
                    false -> callback.onAdShown(
                        ShowEvent(null, this),
                        ShowError(ShowError.Code.SESSION_NOT_STARTED)
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("Chartboost", "Interstitial ad cannot post session not started callback $e")
        }
    }

    private val session get() = sessionLazy.value

    /**
     * Determines if a rewarded is available at this moment or not.
     *
     * @return true if it's available, false otherwise (also when the SDK is not started)
     */
    public fun isAvailable(): Boolean = if (SdkState.isSdkStarted()) {
        session.isReady(location)
    } else {
        false
    }

    /**
     * Caches a rewarded for later user.
     *
     * @param adm ad markup string to cache; a null or empty markup reports an invalid response.
     */
    public fun cacheWithMarkup(adm: String?) {
        if (!SdkState.isSdkStarted()) {
            postSessionNotStarted(isLoad = true)
        } else if (!adm.isNullOrEmpty()) {
            session.cacheWithMarkup(this, callback, adm)
        } else {
            session.sendError("", CBError.CBImpressionError.INVALID_RESPONSE)
        }
    }

    /**
     * Shows a cached rewarded for a certain location.
     */
    override fun show() {
        if (!SdkState.isSdkStarted()) {
            postSessionNotStarted(false)
        } else {
            session.show(this, callback)
        }
    }

    public fun cacheAd() {
        if (!SdkState.isSdkStarted()) {
            postSessionNotStarted(true)
        } else {
            session.cache(this, callback)
        }
    }
}
