/*
 * Requests a Moloco banner for an app id and placement id taken from adIdVals, and adds it to the
 * host view when shown. startRequestAd first checks that MolocoSdkManager is initialized; if not,
 * it starts init and fails this request, so only a later request loads. One MolocoAdListener
 * object receives both load and show callbacks and maps them to the inherited notify methods.
 * onFinishClearCache removes the banner from rootView and destroys it.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.ads.mediation.moloco.MolocoAdUtils;
import com.moloco.sdk.publisher.AdFormatType;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;

import config.AdAdapterListener;
import config.AdzConfig;
import params.AdCallback;

public class MolocoBannerAdapter extends BaseBannerAdapter {
    public static final int ADPLAT_ID = 283;//平台id
    private static final String TAG = "------Moloco Banner ";
    private Banner adView;

    public MolocoBannerAdapter(ViewGroup viewGroup,Context ctx, AdzConfig adzConfig, AdAdapterListener adAdapterListener, final AdCallback callback) {
        super(viewGroup, ctx, adzConfig, adAdapterListener, callback);
    }

    private void log(String msg) {
        DebugLogger.LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // Removal and destroy happen only when both the banner and rootView exist.
        if (adView != null && rootView != null) {
            rootView.removeView(adView);
            adView.destroy();
        }
    }

    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        log("startRequestAd ");
        String[] idvalsArray = adPlatConfig.adIdVals.split(",");
        // Expects "appId,pid"; a single value such as "abc" gives one element and fails here.
        if (idvalsArray.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = idvalsArray[0];
        String pid = idvalsArray[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)) {
            return false;
        }

        // An uninitialized SDK gets an init call with no listener and this request returns false;
        // nothing here retries once init ends.
        if(!MolocoSdkManager.getInstance().isInit()){
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return false;
        }
        // The cast requires ctx to be an Activity.
        adView = Moloco.createBanner((Activity) ctx, pid);
        if (null == adView) {
            return false;
        }

        // The same object is passed as the load listener and then set as the show listener.
        final MolocoAdListener listener = new MolocoAdListener();
        MolocoAdUtils.loadBannerAd(adView, pid, "",
                "MOLOCO_SDK_ADMOB",
                "22.6.0",
                AdFormatType.BANNER, (Activity) ctx,
                listener,
                "");
        adView.setAdShowListener(listener);
        return true;

    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if(ctx == null || ((Activity) ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    // A view can have only one parent, so it is detached from any earlier
                    // container before addAdView adds it again.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    addAdView(adView);
                }
            }
        });

    }


    private class MolocoAdListener implements AdLoad.Listener, BannerAdShowListener {

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError error) {
            log("onAdLoadFailed " + error.getErrorType() + " msg: " + error.getDescription());
            // Error details are only logged; the failure is notified with an empty message.
            notifyRequestAdFail("");
        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd moloco_ad) {
            log("onAdLoadSuccess ");
            notifyRequestAdSuccess();
        }


        @Override
        public void onAdHidden(@NonNull MolocoAd moloco_ad) {
            // Hiding only logs and does not notify.
            log("onAdHidden ");
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd moloco_ad) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError error) {
            log("onAdShowFailed ");
            notifyShowAdError(error.getErrorType().getErrorCode(), error.getDescription());
        }

        @Override
        public void onAdShowSuccess(@NonNull MolocoAd moloco_ad) {
            log("onAdShowSuccess ");
            notifyShowAd();
        }


    }
}
