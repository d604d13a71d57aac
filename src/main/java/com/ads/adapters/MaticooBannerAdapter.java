/*
 * Loads one Maticoo banner view on request and attaches it when asked to show. startRequestAd
 * checks the config and the SDK state. lodeBanner then creates a BannerAd with auto-refresh off
 * and starts its load. The listener keeps the delivered view in bannerView and reports load, show,
 * click and failure events to the base class. startShowAd later moves that stored view into the ad
 * container on the UI thread, and onFinishClearCache releases both the ad and the view.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.maticoo.sdk.ad.banner.BannerAd;
import com.maticoo.sdk.ad.banner.BannerAdListener;
import com.maticoo.sdk.ad.banner.BannerAdOptions;
import com.maticoo.sdk.ad.utils.error.Error;

import callback.AdCallback;
import config.AdAdapterListener;
import config.AdzConfig;
import logging.AdLogger;

public class MaticooBannerAdapter extends BaseBannerAdapter
{
    public static final int ADPLAT_ID = 258;
    private static final String TAG = "------ZMaticoo Banner ";
    /**
     * Created by lodeBanner on each request, and destroyed and nulled by onFinishClearCache.
     */
    private BannerAd mBannerAd;
    /**
     * The view handed over in onBannerAdReady; startShowAd attaches something only once this is
     * set.
     */
    private View bannerView;
    public MaticooBannerAdapter(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdAdapterListener adAdapterListener, AdCallback adCallback) {
        super(viewGroup, context, adzConfig, adAdapterListener, adCallback);
    }

    private void lodeBanner(String adId)
    {
        BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(adId)
                .setAutoRefresh(false)
                .build();
        mBannerAd = new BannerAd(ctx, bannerAdOptions);
        mBannerAd.setAdListener(mBannerAdListener);
        mBannerAd.loadAd();
    }

    private void log(String msg)
    {
        AdLogger.LogDByDebug(adPlatConfig.platId + TAG + msg );
    }

    private BannerAdListener mBannerAdListener = new BannerAdListener() {


        @Override
        public void onBannerAdReady(String adType, View view) {
            // A ready callback without a view counts as a failed request, reported with the reason
            // "view is null".
            if (view != null) {
                log("onBannerAdReady ");
                bannerView = view;
                notifyRequestAdSuccess();
            }else
            {
                log("onBannerAdFailed ");
                notifyRequestAdFail("view is null");
            }
        }

        @Override
        public void onBannerAdFailed(final String adType, Error error) {
            // A null error still reports a failure, with an empty reason.
            String errMsg = "";
            if (error != null) {
                errMsg = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onBannerAdFailed " + errMsg);
            notifyRequestAdFail(errMsg);
        }

        @Override
        public void onBannerAdShow(String adType) {
            log("onBannerAdShow ");
            notifyShowAd();
        }

        @Override
        public void onBannerAdShowFailed(String adType, Error error) {
            log("onBannerAdShowFailed: " + error.getCode() + ", message: " + error.getMessage());
            notifyShowAdError(error.getCode(), error.getMessage());
        }

        @Override
        public void onBannerAdClicked(String adType) {
            log("onBannerAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onBannerAdClosed(String adType) {
            // Closing is only logged; no close notification goes to the base class.
            log("onBannerAdClosed: " + adType);

        }
    };

    private void showBannerView(View bannerView) {
        // An Android view can have only one parent, so it is detached from any previous container
        // before addAdView adds it again.
        if (bannerView.getParent() != null) {
            ((ViewGroup)bannerView.getParent()).removeView(bannerView);
        }
        addAdView(bannerView);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // The ad is removed from rootView when that exists, and destroyed in either case.
        // bannerView is dropped too.
        if (mBannerAd != null)
        {
            if (rootView != null) rootView.removeView(mBannerAd);
            mBannerAd.destroy();
            mBannerAd = null;
        }
        if(bannerView != null)
        {
            bannerView = null;
        }

    }

    @Override
    public boolean startRequestAd() {
        if (this.ctx == null || ((Activity)this.ctx).isFinishing())
        {
            return false;
        }
        log("startRequestAd ");
        // adIdVals must hold the app id and the ad item id separated by a comma; fewer than two
        // values fails the request.
        String[] keys = this.adPlatConfig.adIdVals.split(",");
        if (keys.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = keys[0];
        String adItemId = keys[1];
        // SDK not ready yet: start its init and fail this request
        if (!MaticooSdkManager.getInstance().isInit()){
            MaticooSdkManager.getInstance().initSDK(this.ctx,appId,null);
            return false;
        }
        // Reached only once the SDK reports it is initialised; the load result arrives later
        // through mBannerAdListener.
        lodeBanner(adItemId);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (this.ctx == null || ((Activity)this.ctx).isFinishing())
        {
            return;
        }

        ((Activity)this.ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bannerView != null){
                    showBannerView(bannerView);
                }
            }
        });
    }

}
