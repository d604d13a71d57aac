/*
 * Adapts a full-screen rewarded video SDK to the adapter base. startRequestAd reads the app id and
 * placement id from the config and starts SDK init through a shared manager. Only when init
 * succeeds does it build the video ad and load it asynchronously. The load callbacks set
 * mSuccessLoaded and report success or failure, and only a successful load attaches the event
 * listener that forwards click, open, impression, reward, close and view-error events. isLoaded
 * needs both the ad object and that flag, so startShowAd shows the ad only after a completed load,
 * and onFinishClearCache undoes both.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.five_corp.ad.FiveAdErrorCode;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdLoadListener;
import com.five_corp.ad.FiveAdVideoReward;
import com.five_corp.ad.FiveAdVideoRewardEventListener;

import callbacks.AdAdapterCallback;
import config.AdAdapterConfig;
import config.AdAdapterListener;
import logging.AdLogger;
import sdkinit.SdkInitListener;
import com.ads.adapters.AdEventReporter;

public class LineVideoRewardAdapter extends AdAdapterBase {
    public static final int ADPLAT_ID = 141;

    /**
     * Placement id, taken from the second comma-separated config entry in startRequestAd and read
     * later by loadVideo once init finishes.
     */
    private String mPid;
    /**
     * True only between a successful load callback and a later load error or cache clear;
     * startRequestAd resets it before each new init.
     */
    private boolean mSuccessLoaded;
    public FiveAdVideoReward mFiveAdVideoReward;
    private static final String TAG = "------Line Video ";


    public LineVideoRewardAdapter(Context context, AdAdapterConfig adapterCfg, AdAdapterListener adapterListener, AdAdapterCallback adapCb) {
        super(context, adapterCfg, adapterListener, adapCb);
    }


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean isLoaded() {
        return null != mFiveAdVideoReward && mSuccessLoaded;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Resets load state and drops the ad, detached from the event listener, so isLoaded
        // returns false afterwards.
        mSuccessLoaded = false;
        if (mFiveAdVideoReward != null) mFiveAdVideoReward.setEventListener(null);
        mFiveAdVideoReward = null;
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // On timeout the request is ended through the base class's finish, and the load callbacks
        // separately drop late results by checking isTimeOut.
        finish();
    }

    @Override
    public boolean startRequestAd() {
        // ctx is cast to Activity, so an Activity context is required; a finishing Activity makes
        // the request fail at once with false.
        if (ctx == null || ((Activity) ctx).isFinishing()) return false;
        log(" 广告开始");
        String adUnitId = adPlatConfig.adIdVals;
        // Example: "appA,pidB" gives appId "appA" and mPid "pidB". String.split drops trailing
        // empty entries, so "appA," yields one entry and fails this check.
        String[] split = adUnitId.split(",");
        if (split.length < 2) {
            log("参数配置错误");
            return false;
        }
        String appId = split[0];
        mPid = split[1];

        log( "appid : "+ appId);
        log(" pid : "+ mPid);
        // An empty leading entry, as in ",pidB", passes the length check but is rejected here.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(mPid)) {
                mSuccessLoaded = false;
                // The load waits for init. An init failure fails the request.
                FiveAdSdkManager.getInstance().initSDK(ctx, appId, new SdkInitListener() {
                    @Override
                    public void onInitSucceed(Object val) {
                        loadVideo();
                    }
                    @Override
                    public void onInitFail(Object msg) {
                        notifyRequestAdFail("onInitFail");
                    }
                });
           // true means the request was started, not that an ad loaded; the outcome arrives later
           // through the load listener or the init failure.
           return true;
        } else {
            log("参数配置错误");
            return false;
        }
    }

    private void loadVideo() {
        log( "loadVideo");
        // A new ad object is created on every load and replaces any earlier one.
        mFiveAdVideoReward = new FiveAdVideoReward((Activity) ctx, mPid);
        mFiveAdVideoReward.setLoadListener(new FiveAdLoadListener() {
            @Override
            public void onFiveAdLoad(@NonNull FiveAdInterface fiveAdInterface) {
                // Results that arrive after the timeout or after the Activity finishes are dropped
                // without any notification, so mSuccessLoaded keeps its previous value.
                if(isTimeOut)
                    return;
                if (ctx==null||((Activity)ctx).isFinishing())
                    return;
                mSuccessLoaded = true;
                log( "onFiveAdLoad");
                // The event listener is attached only here, so display events are forwarded only
                // for an ad that loaded successfully.
                mFiveAdVideoReward.setEventListener(fiveAdInterstitialEventListener);
                notifyRequestAdSuccess();
            }

            @Override
            public void onFiveAdLoadError(@NonNull FiveAdInterface fiveAdInterface, @NonNull FiveAdErrorCode fiveAdErrorCode) {
                if(isTimeOut)
                    return;
                if (ctx==null||((Activity)ctx).isFinishing())
                    return;
                mSuccessLoaded = false;
                log( "onFiveAdLoadError: " + fiveAdErrorCode);
                notifyRequestAdFail( fiveAdErrorCode.toString() );
            }
        });
        mFiveAdVideoReward.loadAdAsync();
    }

    /**
     * Passes the loaded video's display events to AdEventReporter and to the base-class
     * notifications; onReward and onViewError do not call the reporter.
     */
    private FiveAdVideoRewardEventListener fiveAdInterstitialEventListener = new FiveAdVideoRewardEventListener() {
        @Override
        public void onClick(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportClick(this,fiveAdVideoReward);
            log( "onClick");
            notifyClickAd();//广告点击
        }

        @Override
        public void onFullScreenClose(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportFullScreenClose(this,fiveAdVideoReward);
            log( "onFullScreenClose");
            notifyCloseVideoAd();
        }

        @Override
        public void onFullScreenOpen(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportFullScreenOpen(this,fiveAdVideoReward);
        }

        @Override
        public void onImpression(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportImpression(this,fiveAdVideoReward);
            log( "onImpression");
            notifyVideoStarted();
        }

        @Override
        public void onPause(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportPause(this,fiveAdVideoReward);
            log( "onPause");
        }

        @Override
        public void onPlay(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportPlay(this,fiveAdVideoReward);
            log( "onPlay");
        }

        @Override
        public void onReward(@NonNull FiveAdVideoReward fiveAdVideoReward) {
            log( "onReward");
            // A reward is reported as a completion followed by a reward with an empty string.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onViewError(@NonNull FiveAdVideoReward fiveAdVideoReward, @NonNull FiveAdErrorCode fiveAdErrorCode) {
            log( "onViewError");
            // A view error reports the SDK error value and then a close, so the show flow ends
            // even though the ad failed.
            notifyShowAdError(fiveAdErrorCode.value ,"展示错误");
            notifyCloseVideoAd();
        }

        @Override
        public void onViewThrough(FiveAdVideoReward fiveAdVideoReward) {
            AdEventReporter.reportViewThrough(this,fiveAdVideoReward);
        }
    };

    @Override
    public void startShowAd() {
        log(" startShowAd");
        // isLoaded is checked inside the runnable, when the show actually runs, so a cache clear
        // made before then skips showAd.
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded()) {
                    mFiveAdVideoReward.showAd();
                }
            }
        });
    }

    private void log(String text) {
        // Prefixes each message with the platform id and TAG.
        AdLogger.LogDByDebug(adPlatConfig.platId+TAG + text);
    }
}
