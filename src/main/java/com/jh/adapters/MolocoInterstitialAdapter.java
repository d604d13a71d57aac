/*
 * Loads and shows a Moloco interstitial as a bidding adapter. startRequestAd reads the app key and
 * ad unit from the first two config entries, initialises the SDK, and on success calls loadInter.
 * loadInter creates the ad and loads it through MolocoAdUtils, using one listener object. That
 * MolocoInterstitialListener receives both load and show callbacks: a load success sets isLoad,
 * which isLoaded requires along with a non-null ad, and show events go to the notify methods.
 * onFinishClearCache drops the listener and destroys the ad, so startShowAd does nothing until a
 * new load completes.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import callback.AdAdapterCallbackS2S;
import config.AdAdapterListener;
import config.AdS2SAdapterConfig;
import listener.SdkInitListener;
import utils.DebugLogger;

import com.google.ads.mediation.moloco.MolocoAdUtils;
import com.moloco.sdk.publisher.AdFormatType;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;

public class MolocoInterstitialAdapter extends BiddingAdapterBase {

    //Moloco渠道ID
    public final static int ADPLAT_ID = 283;
    /**
     * moloco Sdk相关
     */
    private InterstitialAd interstitialAd;
    /**
     * True only after a load success for the current ad; it is reset when loadInter starts and
     * when a load fails.
     */
    private boolean isLoad;
    /**
     * One instance serves as both load and show listener; startShowAd shows nothing while it is
     * null.
     */
    private MolocoInterstitialListener interstitialAdListener;
    private static final String TAG = "------Moloco Interstitial ";

    public MolocoInterstitialAdapter(Context ctx, AdS2SAdapterConfig adzConfig, AdAdapterListener adapterListener, AdAdapterCallbackS2S callback) {
        super(ctx, adzConfig, adapterListener, callback);
    }


    private void loadInter(String adUnitId) {
        interstitialAd = Moloco.createInterstitial((Activity) ctx, adUnitId);
        // A null ad fails the request at once, without any load.
        if (interstitialAd == null) {
            notifyRequestAdFail("");
            return;
        }
        isLoad = false;
        interstitialAdListener = new MolocoInterstitialListener();
        // The same listener object passed here later receives the show callbacks through
        // interstitialAd.show.
        MolocoAdUtils.loadInterFullscreenAd(interstitialAd,
                adUnitId,
                "",
                "MOLOCO_SDK_ADMOB",
                "22.6.0",
                AdFormatType.INTERSTITIAL,
                (Activity) ctx,
                interstitialAdListener,
                "");
    }

    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        log("startRequestAd ");
        String[] id = adPlatConfig.adIdVals.split(",");
        // At least two comma-separated entries are needed; with fewer, the request is refused
        // before init.
        if (id.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        //moloco 初始化参数
        String appKey = id[0];
        //广告id
        String mPid = id[1];
        // true is returned right after init starts; the load result arrives later through the
        // listeners.
        MolocoSdkManager.getInstance().initSDK(ctx, appKey, new SdkInitListener() {
            @Override
            public void onInitSucceed(Object o) {
                loadInter(mPid);

            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("onInitFail");
            }
        });

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoaded is checked on the UI thread, so a cleanup between posting and running
                // leaves nothing to show.
                if (isLoaded() && interstitialAdListener != null) {
                    interstitialAd.show(interstitialAdListener);
                }
            }
        });

    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null && isLoad) {
            return true;
        }
        return false;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Nulling the listener makes startShowAd skip the show from now on.
        interstitialAdListener = null;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }


    private class MolocoInterstitialListener implements AdLoad.Listener, InterstitialAdShowListener {

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            // Results that arrive after a timeout or after the Activity finishes are ignored, and
            // isLoad is left unchanged.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            isLoad = true;
            log("onInterstitialAdLoaded ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            isLoad = false;
            log("onAdLoadFailed " + molocoAdError.getErrorType() + " msg: " + molocoAdError.getDescription());

            notifyRequestAdFail("onAdLoadFailed");
        }

        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdShow");
            notifyShowAd();
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError molocoAdError) {
            log("onAdShowFailed" );
            // The error code comes from the error type, and the message from the error's
            // description.
            notifyShowAdError(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClose");
            notifyCloseAd();
        }
    }

    private void log(String msg) {
        DebugLogger.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }
}
