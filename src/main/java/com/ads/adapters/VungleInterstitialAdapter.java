/*
 * Loads and shows an interstitial through the bidding adapter base. startRequestAd checks the app
 * and placement ids from the config and starts SDK init through a shared manager; on init success,
 * loadAd builds the ad, sets its listener and starts loading. The listener reports load success
 * with the creative id, load and play failures, impressions, clicks and the end of the ad.
 * Readiness comes from the ad's canPlayAd, which startShowAd checks on the UI thread before
 * playing.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

import callbacks.AdAdapterCallbackS2S;
import config.AdAdapterListener;
import config.AdS2SAdapterConfig;
import logging.AdLogger;
import sdkinit.SdkInitListener;

public class VungleInterstitialAdapter extends BiddingAdapterBase {
    public static final int ADPLAT_ID = 111;

    public VungleInterstitialAdapter(Context context, AdS2SAdapterConfig adapterCfg, AdAdapterListener adapterListener, AdAdapterCallbackS2S bidAdapterCb) {
        super(context, adapterCfg, adapterListener, bidAdapterCb);
    }

    /**
     * Second comma-separated config entry, set in startRequestAd and read by loadAd after init.
     */
    private String placementId=null;

    @Override
    public boolean isLoaded() {
        return null != mInterstitialAd && mInterstitialAd.canPlayAd();
    }

    @Override
    public void onFinishClearCache() {
        // Only logs here; the ad object is kept.
        log("onFinishClearCache");
    }

    @Override
    public void requestTimeOut() {
        // Only logs here; no state changes.
        log(" requestTimeOut 超时");
    }


    private void log(String text) {
        String s = adPlatConfig.platId + "------Vungle Interstitial " + text;
        AdLogger.LogDByDebug(s);
    }

    private InterstitialAd mInterstitialAd;

    @Override
    public boolean startRequestAd() {
        String appid = "";
        String adUnitId = adPlatConfig.adIdVals;
        // Example: "app1,plc1" gives appid "app1" and placementId "plc1". split drops trailing
        // empty entries, so "app1," fails the length check.
        String[] split = adUnitId.split(",");
        if (split.length < 2) {
            return false;
        }
        appid = split[0];
        placementId = split[1];
        log("广告开始 appId：" + appid + " placementId:" + placementId);
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(placementId)) {
            log( "ID 填写异常");
            return false;
        }
        // The context check comes after the id checks, so bad ids return false before ctx is
        // checked.
        if (ctx == null || ((Activity) ctx).isFinishing()) return false;

        // An init failure fails this request.
        VungleSdkManager.getInstance().initSDK(ctx, appid, new SdkInitListener() {
            @Override
            public void onInitSucceed(Object val) {

                loadAd();
            }

            @Override
            public void onInitFail(Object msg) {
                notifyRequestAdFail("onInitFail");
            }
        });

        // true means init was started; the ad's outcome arrives later through the listener set in
        // loadAd or through the init failure.
        return true;
    }

    private  void loadAd(){
        // Each load replaces the previous ad object with a new one that uses a default AdConfig.
        mInterstitialAd = new InterstitialAd(ctx, placementId, new AdConfig());
        mInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                log("onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                log("onAdEnd ");
                notifyCloseAd();

            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                log("onAdFailedToLoad " + vungleError.getErrorMessage());
                notifyRequestAdFail(vungleError.getErrorMessage());
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                log("onAdFailedToPlay " + vungleError.getErrorMessage());
                notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
                // A play failure reports the SDK code and message and then a close, so the show
                // flow ends.
                notifyCloseAd();
            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {
                log("onAdImpression ");
                notifyShowAd();
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd) {

            }

            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                log("onAdLoad ");
                String creativeId = "";
                // Without a creative id from the ad, an empty string is stored.
                if (null != baseAd) {
                    creativeId = baseAd.getCreativeId();
                }
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {
            }
        });
        mInterstitialAd.load(null);
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable, so canPlayAd is read when play actually runs.
                if (isLoaded()) {
                    mInterstitialAd.play(ctx);
                }
            }
        });
    }
}
