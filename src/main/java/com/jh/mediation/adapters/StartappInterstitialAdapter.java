/*
 * Loads and shows a StartApp interstitial for the mediation layer. startRequestAd parses an app id
 * and an ad tag from the config and initializes the SDK once through the shared
 * StartappSdkManager. It then creates a new StartAppAd and loads it with the tag, turning load
 * callbacks into base-class success or failure notifications. startShowAd and isLoaded work on the
 * ad object from the latest request, so startRequestAd must have created it first. Display
 * callbacks map to show, click and close notifications.
 */
package com.jh.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jh.config.AdPlatConfig;
import com.jh.config.AdzConfig;
import com.jh.core.AdapterDataConfig;
import com.jh.utils.DebugLogUtil;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

@Keep
public class StartappInterstitialAdapter extends BaseInterstitialAdapter {

    private StartAppAd startAppAd;
    private static final String TAG = "StartappAdapter";

    public static final int ADPLAT_ID = 816;

    public StartappInterstitialAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdapterDataConfig adapterDataConfig) {
        super(ctx, adzConfig, adPlatConfig, adapterDataConfig);
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        String[] idVals = adPlatConfig.adIdVals.split(",");
        // The config must hold exactly two comma-separated values, so "123,home" gives app id
        // "123" and tag "home". "123" alone or "1,2,3" is rejected.
        if (idVals.length != 2) {
            return false;
        }

        String pid = idVals[0];
        String adTag = idVals[1];
        log("广告开始 pid : " + pid);

        if(TextUtils.isEmpty(pid) || TextUtils.isEmpty(adTag)){
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        log("广告开始请求");
        // Only the first call ever initializes the SDK, so the app id from the first valid config
        // wins. The test flag is whatever the manager currently holds.
        StartappSdkManager.getInstance().initIfNecessary(ctx,pid, StartappSdkManager.getInstance().isTestMode());
        // Each request creates a fresh ad object, which replaces the previous one.
        startAppAd = new StartAppAd(ctx);
        AdPreferences adPreferences = new AdPreferences();
        adPreferences.setAdTag(adTag);

        startAppAd.loadAd( adPreferences ,new AdEventListener() {
            @Override
            public void onReceiveAd(@NonNull Ad ad) {
                log("onInterstitialAdReady:");
                notifyRequestAdSuccess();
            }

            @Override
            public void onFailedToReceiveAd(@Nullable Ad ad) {
                // Falls back to the text "null" when no ad is given, so notifyRequestAdFail always
                // receives a string.
                String error = "null";
                if(ad != null){
                    error = ad.getErrorMessage();
                }

                log("onInterstitialAdLoadFailed: " + error);
                notifyRequestAdFail(error);

            }
        });

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
                log("onInterstitialAdClosed:");
                notifyCloseAd();
            }

            @Override
            public void adDisplayed(Ad ad) {
                log("onInterstitialAdOpened:");
                notifyShowAd();
            }

            @Override
            public void adClicked(Ad ad) {
                log("onInterstitialAdClicked:");
                notifyClickAd();
            }

            @Override
            public void adNotDisplayed(Ad ad) {
                // Called with an explanation if the ad could not be shown for any reason.
                String error = "null";
                if(ad != null){
                    error = ad.getErrorMessage();
                }

                // A display failure is only logged. No base-class notification is sent.
                log("adNotDisplayed: " + error);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return startAppAd.isReady();
    }

    @Override
    public void onFinishClearCache() {

        // Nothing is released here. The ad object stays until the next request replaces it.
        log("onFinishClearCache");
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------StartApp interstitial ";
        DebugLogUtil.LogDByDebug(tag + msg);
    }

}
