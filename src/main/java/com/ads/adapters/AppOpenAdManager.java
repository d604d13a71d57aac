/*
 * Manages one AppLovin MAX app-open ad for two uses: a cold-start splash (loadSplash, then
 * showSplash) and a hot splash (loadHotSplash, then showHotSplash) that reloads itself after it
 * closes or fails. initSplash must run first, because it supplies the context and the main-thread
 * handler. Every other method casts that context to Activity. Both paths share one MaxAppOpenAd,
 * which is rebuilt on each load, and report to one AppOpenSplashListener. On the cold path,
 * mLoadCallBackFlag is shared between the load callbacks and the timeout runnable, so only
 * whichever reports first reaches the listener. The hot path covers the screen with an overlay
 * that has its own close button, and isHotSplashClose makes sure the close is handled once.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import debuglogger.AdLogger;
import debuglogger.FullScreenViewUtil;
import debuglogger.TimeTaskManager;

/**
 * AppLovin hot splash
 */
public class AppOpenAdManager {
    private static final String TAG = "MaxAppOpenAdManager ";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile AppOpenAdManager instance = null;

    private Handler mHandler;

    private MaxAppOpenAd mAppOpenAd;
    private Context mContext;

    //是否已经回调广告加载失败
    private boolean mLoadCallBackFlag;
    /**
     * Reset when a hot splash starts showing and set by closeSplash. The overlay touch and
     * onAdHidden can both close the ad, and this makes only the first of them count.
     */
    private boolean isHotSplashClose;

    private FullScreenViewUtil fullScreenViewUtil = null;

    private AppOpenSplashListener mAppOpenSplashListener;

    /**
     * Cap in seconds for the cold-load timeout. The default is 3 seconds, and setRequestOutTime
     * can change it.
     */
    private final static int SPLASH_MAX_REQUEST_TIME = 8;
    private int mRequestOutTime = 3;//s

    private AdReviewListener adViewListener;//展示之前

    /**
     * Set by loadHotSplash and read again each time the reload runnable fires.
     */
    private String mHotSplashPid;

    /**
     * Kept so the next startTimeOutListener can cancel a timeout that is still pending.
     */
    private Runnable mTimeOutRunnable;

    /**
     * Reload for the hot splash, posted after a close, a failed display or a failed load. It
     * clears the cold-path flag and hands the load to TimeTaskManager under this object's toString
     * key. That task loads only if the context is still a live Activity and a hot id is known.
     */
    private Runnable loadHotSplashRunnable = new Runnable() {
        @Override
        public void run() {
            log("loadHotSplash loadAppOpenAdRunnable run");
            mLoadCallBackFlag = false;//加载广告标志
            TimeTaskManager.getInstance().addTimeTask(AppOpenAdManager.this.toString(), new TimeTaskManager.TimeTaskListener() {
                @Override
                public void taskTimeDown() {
                    if (mContext != null && !((Activity) mContext).isFinishing() && mHotSplashPid != null) {
                        AdLogger.LogDByDebug("net controller time down : " + AppOpenAdManager.this.toString());
                        loadAd(mHotSplashPid, HotSplashAdListener);//暖启动开屏
                    }
                }
            });
        }
    };

    //监听监控ad状态
    private MaxAdListener SplashAdListener = new MaxAdListener() {
        // Listener for the cold path. Load results are gated by mLoadCallBackFlag, and every
        // terminal event clears mContext, so later loads and shows return early until initSplash
        // runs again.
        @Override
        public void onAdClicked(MaxAd ad) {
            log("Splash onAdClicked ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            log("Splash onAdDisplayFailed ");
            mContext = null;
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayFailed(ad, error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("Splash onAdDisplayed ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayed(ad);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("Splash onAdHidden ");
            mContext = null;
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdHidden(ad);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            log("Splash onAdLoadFailed " + "errorCode: " + error.getCode() + "errorMsg: " + error.getMessage());
            mContext = null;
            // Reports the first load outcome only, so a failure after the timeout has fired stays
            // silent.
            if (!mLoadCallBackFlag) {
                mLoadCallBackFlag = true;
                if (mAppOpenSplashListener != null) {
                    mAppOpenSplashListener.onAdLoadFailed(adUnitId, error.getCode(), error.getMessage());
                }
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            log("Splash onAdLoaded ");
            // If the timeout or setLoadTimeOut already set the flag, the late ad is not forwarded,
            // and the context is dropped instead.
            if (!mLoadCallBackFlag) {
                mLoadCallBackFlag = true;
                if (mAppOpenSplashListener != null) {
                    mAppOpenSplashListener.onAdLoaded(ad);
                }
            } else {
                mContext = null;
            }
        }
    };

    //监听监控ad状态
    private MaxAdListener HotSplashAdListener = new MaxAdListener() {
        // Listener for the hot path. It never touches mContext, so the reload cycle keeps going
        // across shows.
        @Override
        public void onAdClicked(MaxAd ad) {
            log("HotSplash onAdClicked ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            log("HotSplash onAdDisplayFailed ");
            // A failed display removes the overlay and reloads at once. Removing the runnable
            // first keeps only one reload queued.
            removeFullScreenView();
            if (mHandler != null) {
                mHandler.removeCallbacks(loadHotSplashRunnable);
                mHandler.post(loadHotSplashRunnable);
            }
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayFailed(ad, error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("HotSplash onAdDisplayed ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayed(ad);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("HotSplash onAdHidden ");
            // Goes through closeSplash, so a close already handled by the overlay button is not
            // reported twice.
            closeSplash(ad);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            log("HotSplash onAdLoadFailed " + "errorCode: " + error.getCode() + "errorMsg: " + error.getMessage());
            if (mHandler != null) {
                mHandler.removeCallbacks(loadHotSplashRunnable);
                // After a load failure the retry waits 60 000 ms.
                mHandler.postDelayed(loadHotSplashRunnable, 60 * 1000);
            }
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdLoadFailed(adUnitId, error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            log("HotSplash onAdLoaded ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdLoaded(ad);
            }
        }
    };

    //收益回调
    private RevenueListener mRevenueListener;

    public interface RevenueListener {
        void onAdRevenuePaid(MaxAd ad);
    }

    public void setRevenueListener(RevenueListener revenueListener) {
        mRevenueListener = revenueListener;
    }

    /**
     * Attached to every ad built in loadAd and passes revenue on to mRevenueListener when one is
     * set.
     */
    public MaxAdRevenueListener adRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            log("onAdRevenuePaid ");
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(maxAd);
            }
        }
    };

    /**
     * Cold and hot events arrive through this same interface. The cold timeout calls
     * onAdLoadFailed with a null unit id and code 1.
     */
    public interface AppOpenSplashListener {
        void onAdLoadFailed(String adUnitId, int errorCode, String msg);

        void onAdLoaded(MaxAd maxAd);

        void onAdClicked(MaxAd maxAd);

        void onAdDisplayed(MaxAd maxAd);

        void onAdHidden(MaxAd maxAd);

        void onAdDisplayFailed(MaxAd maxAd, int errorCode, String errorMsg);

    }

    private boolean adIsReady() {
        // An ad counts as ready only when the SDK reports it is initialized for mContext, an ad
        // object exists, and that ad reports ready.
        if (AppLovinSdkHolder.getInstance().getApplovinSdk(mContext).isInitialized() && mAppOpenAd != null) {
            return mAppOpenAd.isReady();
        }
        return false;
    }

    /**
     * Each call destroys the previous MaxAppOpenAd and builds a new one. The listener passed in
     * decides whether the cold or hot path handles the results.
     */
    private void loadAd(String pid, MaxAdListener adListener) {
        log("loadAd");
        if (mAppOpenAd != null) {
            mAppOpenAd.destroy();
        }
        // The new ad is bound to whatever mContext is at this moment.
        mAppOpenAd = new MaxAppOpenAd(pid, mContext);//app open 需要传入context
        mAppOpenAd.setListener(adListener);
        mAppOpenAd.setRevenueListener(adRevenueListener);
        //支持展示前验证
        mAppOpenAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
                if(adViewListener != null){
                    adViewListener.onCreativeIdGenerated(s,maxAd);
                }
            }
        });
        mAppOpenAd.loadAd();
    }

    public interface AdReviewListener{
        void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd);
    }

    private AppOpenAdManager() {

    }

    public static AppOpenAdManager getInstance() {

        if (instance == null) {
            synchronized (AppOpenAdManager.class) {
                if (instance == null) {
                    instance = new AppOpenAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * init
     */
    public void initSplash(Context context) {
        log("init splash");
        // On a repeated call, every pending runnable on the handler is cancelled, including the
        // timeout and the hot reload, and the cold flag is reset.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mLoadCallBackFlag = false;
        } else {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // A new context drops the overlay helper, so getFullScreenView rebuilds it with that
        // context.
        if (context != mContext) {
            fullScreenViewUtil = null;
        }
        mContext = context;
    }

    public void setAdReviewListener(AdReviewListener listener){
        adViewListener = listener;
    }

    private void log(String msg) {
        AdLogger.LogDByDebug(TAG + msg);
    }

    /**
     * show ad
     */
    public void showSplash() {
        // Shows with no overlay and no return value, so the caller cannot tell whether anything
        // was shown.
        showSplashAdIfReady();
    }

    public boolean showHotSplash() {
        log("showHotSplash ");
        // With a null context the readiness check is skipped and the call counts as a failed show.
        if (mContext != null && showHotSplashAdIfReady()) {
            return true;
        }
        if (mHandler != null) {
            // A failed show schedules a reload 60 seconds later.
            mHandler.removeCallbacks(loadHotSplashRunnable);
            mHandler.postDelayed(loadHotSplashRunnable, 60 * 1000);
        }
        //show fail
        return false;
    }

    private boolean showHotSplashAdIfReady() {

        if (adIsReady()) {
            log("hot splash start show");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHotSplashClose = false;
                    getFullScreenView().addFullScreenView(new FullScreenViewUtil.CloseListener() {
                        @Override
                        public void onTouchCloseAd() {
                            log("splash onTouchCloseAd");
                            // Passes a null ad, because the close came from the overlay and not
                            // from the SDK.
                            closeSplash(null);
                        }
                    });
                }
            });
            mAppOpenAd.showAd();
            return true;
        } else {
            log("splash is not ready");
            return false;
        }
    }

    /**
     * The overlay helper is built lazily and stays bound to the context current at its first use,
     * until initSplash brings another context.
     */
    private FullScreenViewUtil getFullScreenView() {
        if (fullScreenViewUtil == null) {
            fullScreenViewUtil = new FullScreenViewUtil(mContext);
        }
        return fullScreenViewUtil;
    }

    /**
     * Whichever of the overlay touch or onAdHidden comes first removes the overlay, queues the
     * reload and reports onAdHidden. Later calls return at once.
     */
    private void closeSplash(MaxAd ad) {
        if (isHotSplashClose) {
            return;
        }
        isHotSplashClose = true;
        removeFullScreenView();//去除按钮
        if (mHandler != null) {
            mHandler.removeCallbacks(loadHotSplashRunnable);
            mHandler.post(loadHotSplashRunnable);
        }
        if (mAppOpenSplashListener != null) {
            mAppOpenSplashListener.onAdHidden(ad);
        }
    }

    private void removeFullScreenView() {
        if (fullScreenViewUtil != null) {
            fullScreenViewUtil.removeFullScreenView();
        }
    }

    /**
     * show splash ad
     */
    private boolean showSplashAdIfReady() {

        // Unlike the hot path, this adds no overlay.
        if (adIsReady()) {
            log("splash start show");
            mAppOpenAd.showAd();
            return true;
        } else {
            log("splash is not ready");
            return false;
        }

    }

    /**
     * Schedules loading of the hot splash ad for the given id.
     */
    public void loadHotSplash(String adid) {
        log("loadHotSplash");
        // The early return happens before the id is stored, so an older mHotSplashPid stays in
        // place.
        if (mContext == null || ((Activity) mContext).isFinishing()) {
            return;
        }
        mHotSplashPid = adid;
        if (mHotSplashPid == null) {
            return;
        }
        // The load itself waits for TimeTaskManager's callback and uses the same checks as
        // loadHotSplashRunnable.
        TimeTaskManager.getInstance().addTimeTask(this.toString(), new TimeTaskManager.TimeTaskListener() {
            @Override
            public void taskTimeDown() {
                if (mContext != null && !((Activity) mContext).isFinishing() && mHotSplashPid != null) {
                    AdLogger.LogDByDebug("net controller time down : " + AppOpenAdManager.this.toString());
                    loadAd(mHotSplashPid, HotSplashAdListener);//暖启动开屏
                }
            }
        });
    }

    /**
     * Loads the cold start splash ad for the given id.
     */
    public boolean loadSplash(String adid) {
        if (mContext == null || ((Activity) mContext).isFinishing()) {
            return false;
        }
        if (TextUtils.isEmpty(adid)) {
            return false;
        }
        log("load Splash");
        // With no network, failure code 0 is reported directly and no timeout is started.
        if (TimeTaskManager.getInstance().isStopRequestWithNoNet()) {
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdLoadFailed(adid, 0, "无网请求失败");
            }
            return false;
        }
        // The timeout is started before the load, which clears the flag so that either outcome can
        // be the first.
        startTimeOutListener();
        loadAd(adid, SplashAdListener);//冷启动开屏
        return true;
    }

    /**
     * set listener
     */
    public void setAdListener(AppOpenSplashListener appOpenSplashListener) {
        mAppOpenSplashListener = appOpenSplashListener;
    }

    /**
     * 是否超时加载广告回调标志
     */
    public void setLoadTimeOut() {
        // Marks the cold load as already reported. The pending timeout and any later load result
        // are then dropped.
        mLoadCallBackFlag = true;
    }

    public void setRequestOutTime(int time) {
        // For example, 10 becomes 8 and 5 stays 5. Values of zero or less are kept as they are,
        // and the timeout is then posted with no delay.
        if (time > SPLASH_MAX_REQUEST_TIME) {
            mRequestOutTime = SPLASH_MAX_REQUEST_TIME;
        } else {
            mRequestOutTime = time;
        }
    }

    /**
     * Fires after mRequestOutTime * 1000 ms, for example 3 becomes 3000 ms, reporting code 1 with
     * a null ad unit id. Without initSplash there is no handler, so no timeout fires. A timeout
     * still pending from an earlier load is dropped.
     */
    private void startTimeOutListener() {
        log("startTimeOutDetection RequestOutTime: " + mRequestOutTime);
        mLoadCallBackFlag = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!mLoadCallBackFlag) {
                        mLoadCallBackFlag = true;
                        log("request time out");
                        if (mAppOpenSplashListener != null) {
                            mAppOpenSplashListener.onAdLoadFailed(null, 1, "splash request timeout");
                        }
                    }

                }
            };
            mHandler.postDelayed(mTimeOutRunnable, mRequestOutTime * 1000);
        }

    }

}
