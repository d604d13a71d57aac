/*
 * Tracks one AppLovin MAX interstitial, rewarded or app-open ad while it loads, and puts a
 * 50-second deadline on that load. Each constructor builds three load listeners and a timeout
 * runnable, stores the cache key, posts the runnable on the main looper, and then attaches only
 * the listener that matches its ad type. A load result that arrives before the deadline cancels
 * the timer: success records the ad and sets isLoadAds, while failure removes the AdCacheManager
 * entry under adsKey. If the timer fires first, isDeadLine is set, the entry is removed, and every
 * later load callback returns without effect.
 */
package com.ads.adapters;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import utils.LogUtil;

/**
 * Also acts as a MaxAdReviewListener, so when it is registered as one it keeps the creative id and
 * passes it on to an optional downstream listener.
 */
public class MaxAdTimeout implements MaxAdReviewListener {

    /**
     * Prefix that log() puts in front of every message so this class's debug output can be
     * filtered.
     */
    private final String TAG = "MaxTimeOutAds ";

    /**
     * 超时时间  50s
     */
    private final int DEADLINE_TIMEOUT = 50000;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread, whatever
     * thread created the instance.
     */
    private Handler handler;
    /**
     * The same runnable instance must be both posted and removed, because Handler.removeCallbacks
     * matches by identity; a new Runnable would leave the original timer running.
     */
    private Runnable deanLineTimeOutRunnable;
    /**
     * Set only by the timeout runnable and never reset, so an instance whose deadline has passed
     * stays inert for load callbacks for the rest of its life.
     */
    private boolean isDeadLine;
    /**
     * Key passed to AdCacheManager.removeMaxAds when the load fails or times out; it is assigned
     * before the timer is posted.
     */
    private String adsKey = "";
    /**
     * True only after a successful load that beat the deadline. A timeout leaves it at its last
     * value, which is false unless a load had already succeeded.
     */
    private boolean isLoadAds ;

    /**
     * Exactly one of these three ad fields is set, depending on which constructor ran; the getters
     * for the other two return null.
     */
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAppOpenAd maxAppOpenAd;

    /**
     * These three listeners are built in every constructor, but only the one for the constructed
     * ad type is passed to setListener.
     */
    private MaxAdListener intListener;
    private MaxRewardedAdListener videoListener;
    private MaxAdListener hotSplashListener;
    private MaxAdReviewListener maxAdReviewListener; //创意id回传

    /**
     * Ad delivered by the last successful load; stays null on failure or timeout.
     */
    private MaxAd adInfo;
    private String creativeId;
    /**
     * Wall-clock milliseconds held as a double. The constructor stamps it, and callers may
     * overwrite it through the setter.
     */
    private double startRotaRequestTime;

    public MaxInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public MaxRewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public MaxAppOpenAd getMaxAppOpenAd() {
        return maxAppOpenAd;
    }

    /**
     * Sends the message to LogUtil's debug-only logger with TAG in front.
     */
    private void log(String str) {
        LogUtil.LogDByDebug(TAG + str);
    }

    /**
     * Interstitial variant. The deadline starts counting at construction, and this class never
     * calls loadAd itself. For example, if the ad is built at T and the caller loads at T+10s, the
     * ad has 40s left to arrive.
     */
    public MaxAdTimeout(@NonNull String adsKey, MaxInterstitialAd interstitialAd) {
        super();
        // Handler that posts and cancels the deadline runnable; its creation comes before
        // putDeadLineTimeOutRunnable at the end of the constructor.
        handler = new Handler(Looper.getMainLooper());
        isLoadAds = false;
        // Start time of the request, read back through getStartRotaRequestTime.
        startRotaRequestTime = System.currentTimeMillis();
        // Not attached in this constructor; the app-open constructor is the one that uses this
        // listener.
        hotSplashListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded hotSplashListener isDeadLine " + isDeadLine + maxAd);
                // Drop results that arrive after the deadline, because the cache entry has already
                // been removed under adsKey.
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed hotSplashListener maxError " + maxError + " isDeadLine " + isDeadLine);
                // Once the deadline has passed, a late failure must not run onAdCacheFail, which
                // would remove the cache entry a second time.
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        // The listener this constructor attaches to the interstitial; every callback except load
        // success or failure only logs.
        intListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded intListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                // For example, a load that lands at T+55s arrives after the runnable ran at T+50s,
                // so the ad is ignored and isLoadAds stays false.
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        // Rewarded-ad listener; the reward and video lifecycle callbacks only log and do not
        // change any state.
        videoListener = new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded videoListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }

            @Override
            public void onRewardedVideoStarted(@NonNull MaxAd ad) {
                log("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
                log("onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
                log("onUserRewarded");
            }
        };

        // Fires after DEADLINE_TIMEOUT unless onAdCache or onAdCacheFail removes it first. The
        // flag is set before the entry is removed so that later load callbacks are ignored.
        deanLineTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                log("deanLineTimeOutRunnable");
                isDeadLine = true;
                removeCacheInstance();
            }
        };

        // The log line uses the parameter adsKey, because the field has not been assigned yet.
        log(" create timeOut MaxAds  adsKey " + adsKey + " interstitialAd：" + interstitialAd);

        this.adsKey = adsKey;
        // The timer is posted before the listener is attached, so even a synchronous callback from
        // setListener would find a timer to cancel.
        putDeadLineTimeOutRunnable();

        this.interstitialAd = interstitialAd;
        // A null interstitialAd throws here, after the deadline timer has already been posted.
        this.interstitialAd.setListener(intListener);
    }

    /**
     * Rewarded variant: its setup matches the interstitial constructor, but it attaches
     * videoListener to the rewarded ad.
     */
    public MaxAdTimeout(@NonNull String adsKey, MaxRewardedAd rewardedAd) {
        super();
        handler = new Handler(Looper.getMainLooper());
        isLoadAds = false;
        startRotaRequestTime = System.currentTimeMillis();
        // Built but not attached in this constructor.
        hotSplashListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded hotSplashListener isDeadLine " + isDeadLine + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed hotSplashListener maxError " + maxError + " isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        // Built but not attached in this constructor.
        intListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded intListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        // The listener attached at the end of this constructor; its load callbacks use the same
        // isDeadLine guard as the others.
        videoListener = new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded videoListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }

            @Override
            public void onRewardedVideoStarted(@NonNull MaxAd ad) {
                log("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
                log("onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
                log("onUserRewarded");
            }
        };

        // Same deadline behaviour as in the other constructors: mark the instance expired, then
        // remove its cache entry.
        deanLineTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                log("deanLineTimeOutRunnable");
                isDeadLine = true;
                removeCacheInstance();
            }
        };

        log(" create timeOut MaxAds  adsKey " + adsKey + " rewardedAd：" + rewardedAd);

        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();

        this.rewardedAd = rewardedAd;
        // Attaching videoListener routes both load outcomes and reward events of this ad through
        // this instance.
        this.rewardedAd.setListener(videoListener);
    }

    /**
     * App-open variant: it attaches hotSplashListener, and the other two listeners are built but
     * unused.
     */
    public MaxAdTimeout(@NonNull String adsKey, MaxAppOpenAd maxAppOpenAd) {
        super();
        handler = new Handler(Looper.getMainLooper());
        isLoadAds = false;
        startRotaRequestTime = System.currentTimeMillis();

        // The only constructor in which this listener is attached.
        hotSplashListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded hotSplashListener isDeadLine " + isDeadLine + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                // This failure log also records the MaxError, which the other listeners' failure
                // logs leave out.
                log("onAdLoadFailed hotSplashListener maxError " + maxError + " isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        intListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded intListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }
        };

        videoListener = new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd maxAd) {
                log("onAdLoaded videoListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
                if (isDeadLine) {
                    return;
                }
                onAdCache(maxAd);
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                log("onAdDisplayed");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                log("onAdHidden");

            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                log("onAdClicked");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
                log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
                if (isDeadLine) {
                    return;
                }
                onAdCacheFail();
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                log("onAdDisplayFailed");
            }

            @Override
            public void onRewardedVideoStarted(@NonNull MaxAd ad) {
                log("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
                log("onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
                log("onUserRewarded");
            }
        };

        deanLineTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                log("deanLineTimeOutRunnable");
                isDeadLine = true;
                removeCacheInstance();
            }
        };

        log(" create timeOut MaxAds  adsKey " + adsKey + " mMaxAppOpenAd：" + maxAppOpenAd);

        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();

        this.maxAppOpenAd = maxAppOpenAd;
        // Like the other constructors, this assumes a non-null ad, since setListener is called on
        // it directly.
        this.maxAppOpenAd.setListener(hotSplashListener);
    }

    /**
     * Success path for all three listeners. The timer is cancelled first so that a loaded ad
     * cannot later be evicted by the timeout.
     */
    private void onAdCache(MaxAd adInfo) {
        log("onAdCache adInfo " + adInfo);
        removeDeadLineTimeOutRunnable();
        // A null ad counts as unusable: the cache entry is removed, and isLoadAds keeps its
        // previous value.
        if (adInfo == null) {
            removeCacheInstance();
            return;
        }
        this.adInfo = adInfo;
        isLoadAds = true;
    }

    /**
     * Failure path for all three listeners: it cancels the timer, clears the loaded flag and
     * removes the cache entry, so callers see no usable ad under adsKey.
     */
    private void onAdCacheFail() {
        log("onAdCacheFail");
        removeDeadLineTimeOutRunnable();
        isLoadAds = false;
        removeCacheInstance();
    }

    /**
     * Schedules the single deadline run; each constructor calls this exactly once.
     */
    private void putDeadLineTimeOutRunnable() {
        handler.postDelayed(deanLineTimeOutRunnable, DEADLINE_TIMEOUT);
    }

    /**
     * Has no effect if the runnable has already run or was already removed, so a second call does
     * no harm.
     */
    private void removeDeadLineTimeOutRunnable() {
        log("removeDeadLineTimeOutRunnable");
        handler.removeCallbacks(deanLineTimeOutRunnable);
    }

    /**
     * Removes this wrapper's entry from the shared AdCacheManager; it is reached on timeout, load
     * failure or a null loaded ad.
     */
    private void removeCacheInstance() {
        log("removeCacheInstance ");
        AdCacheManager.removeMaxAds(adsKey);
    }

    /**
     * Callers should check this before showing the ad. It becomes true only through onAdCache with
     * a non-null ad.
     */
    public boolean isLoadAds() {
        return isLoadAds;
    }

    /**
     * Returns the constructor timestamp unless setStartRotaRequestTime has replaced it.
     */
    public double getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    /**
     * Overwrites the request start time; this does not restart or shift the 50-second deadline.
     */
    public void setStartRotaRequestTime(double startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }

    /**
     * Null until a load succeeds before the deadline.
     */
    public MaxAd getAdInfo() {
        return adInfo;
    }

    /**
     * The id is stored before it is forwarded, so getCreativeId returns it even when no downstream
     * listener is set.
     */
    @Override
    public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
        setCreativeId(s);
        // Forwarding is optional; with no listener set, the id is only kept locally.
        if (maxAdReviewListener != null) {
            maxAdReviewListener.onCreativeIdGenerated(s,maxAd);
        }
    }

    /**
     * Public setter, so callers can also set or replace the id without going through the review
     * callback.
     */
    public void setCreativeId(String s) {
        creativeId = s;
    }

    /**
     * Null until onCreativeIdGenerated or setCreativeId runs.
     */
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Only callbacks that arrive after this call are forwarded, and passing null stops forwarding.
     */
    public void setMaxAdReviewListener(MaxAdReviewListener maxReviewListener) {
        this.maxAdReviewListener = maxReviewListener;
    }
}
