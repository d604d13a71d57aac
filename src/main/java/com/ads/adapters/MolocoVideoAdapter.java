/*
 * Requests and plays a Moloco rewarded interstitial. startRequestAd reads the app and placement
 * ids and initialises the SDK. Once init succeeds, loadInter creates the ad and starts the load
 * through MolocoAdUtils with a fresh MolocoVideoListener. That listener sets isLoad when loading
 * succeeds and drops load results after a timeout or once the Activity is gone. It also maps show,
 * click, close and reward events to base-class notifications. startShowAd plays the ad on the UI
 * thread only while isLoaded holds, and onFinishClearCache tears the ad and its listener down.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.ads.mediation.moloco.MolocoAdUtils;
import com.moloco.sdk.publisher.AdFormatType;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;

import callback.AdAdapterCallback;
import config.AdAdapterConfig;
import config.AdAdapterListener;
import logging.AdLogger;
import sdk.SdkInitListener;

public class MolocoVideoAdapter extends AdAdapterBase {

    public static final int ADPLAT_ID = 283;
    private static final String TAG = "------Moloco Video ";
    /**
     * Replaced on each load and destroyed by onFinishClearCache; null means no ad is available.
     */
    private RewardedInterstitialAd videoAd;
    private MolocoVideoListener videoAdListener;

    /**
     * Reset to false before each load and set true only by onAdLoadSuccess; isLoaded also needs
     * videoAd, so it reads false after onFinishClearCache even though this flag is not cleared
     * there.
     */
    private boolean isLoad;

    public MolocoVideoAdapter(Context context, AdAdapterConfig config, AdAdapterListener listener, AdAdapterCallback adPlatformListener) {
        super(context, config, listener, adPlatformListener);
    }

    private void loadInter(String adId) {
        videoAd = Moloco.createRewardedInterstitial((Activity) this.ctx,
                adId
        );

        // If no ad object can be made, the request fails at once with an empty reason and no load
        // starts.
        if (videoAd == null) {
            notifyRequestAdFail("");
            return;
        }

        isLoad = false;
        // A new listener per load; the same object later receives the show callbacks, so
        // startShowAd needs it non-null.
        videoAdListener = new MolocoVideoListener();
        MolocoAdUtils.loadVideoFullscreenAd(
                videoAd,
                adId,
                "",
                "MOLOCO_SDK_ADMOB"
                , "22.6.0",
                AdFormatType.REWARDED,
                (Activity) this.ctx,
                videoAdListener,
                ""
        );

    }

    private void log(String msg) {
        AdLogger.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }


    @Override
    public boolean isLoaded() {
        return videoAd != null && isLoad;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // With the listener cleared, startShowAd will not show.
        videoAdListener = null;
        if (videoAd != null) {
            videoAd.destroy();
            videoAd = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return false;
        }

        log("startRequestAd ");
        // adIdVals holds "appId,placementId"
        String[] keys = this.adPlatConfig.adIdVals.split(",");
        if (keys.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = keys[0];
        String pid = keys[1];

        MolocoSdkManager.getInstance().initSDK(this.ctx, appId, new SdkInitListener() {
            @Override
            public void onInitSucceed(Object obj) {
                loadInter(pid);
            }

            @Override
            public void onInitFail(Object obj) {
                notifyRequestAdFail("onInitFail");
            }
        });
        // True only means init was started; the outcome comes later, through onInitFail or the
        // load listener.
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return;
        }

        ((Activity) this.ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded() && videoAdListener != null) {
                    videoAd.show(videoAdListener);
                }
            }
        });
    }


    private class MolocoVideoListener implements AdLoad.Listener, RewardedInterstitialAdShowListener {
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd ad) {
            // Results arriving after the request has timed out, or once the Activity is finishing,
            // are dropped without changing isLoad or notifying.
            if (isTimeOut) {
                return;
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            isLoad = true;
            log("onAdLoadSuccess ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError error) {
            if (isTimeOut) {
                return;
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            isLoad = false;
            String msg = "onAdLoadFailed " + error.getErrorType() + " msg: " + error.getDescription();
            log(msg);
            notifyRequestAdFail("onAdLoadFailed");
        }


        @Override
        public void onAdShowSuccess(@NonNull MolocoAd ad) {
            log("onAdShowSuccess");
            notifyVideoStarted();
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError error) {
            log("onAdShowFailed");
            // The error type supplies the numeric code and the description supplies the message.
            notifyShowAdError(error.getErrorType().getErrorCode(), error.getDescription());
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd ad) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd ad) {
            log("onAdHidden");
            notifyCloseVideoAd();
        }

        @Override
        public void onRewardedVideoStarted(@NonNull MolocoAd ad) {
            log("onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull MolocoAd ad) {
            // Completion is only logged here; notifyVideoCompleted is sent from onUserRewarded
            // instead.
            log("onRewardedVideoCompleted");
        }

        @Override
        public void onUserRewarded(@NonNull MolocoAd ad) {
            log("onUserRewarded");
            // The reward is reported first, with an empty argument, followed by completion.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }
    }

}
