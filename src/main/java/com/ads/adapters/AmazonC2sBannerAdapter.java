/*
 * Bids for and shows a 320x50 Amazon banner. preLoadBid reads the app and ad item ids from the
 * config, starts the SDK and requests a bid. The bid's callback reports the price and keeps the
 * bid info. startRequestAd then builds a DTBAdView that fetches the ad for that bid, and
 * startShowAd places the view, centred, in rootView. The shared listener forwards the view's load,
 * impression, click and close events to the base class. Pause, resume and cache clearing reach the
 * view only while it exists.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;

import bid.BidRequestBuilder;
import callback.AdCallback;
import config.AdAdapterListener;
import config.AdzConfig;
import logging.AdLogger;
import utils.DimensionUtil;

public class AmazonC2sBannerAdapter extends BaseBannerAdapter {
    public static final int ADPLAT_C2S_ID = 872;
    /**
     * Created on the UI thread by startRequestAd and null before that and after
     * onFinishClearCache; the methods that read it check for null first.
     */
    private DTBAdView adView;
    /**
     * Set only by a successful bid in preLoadBid and read by startRequestAd; it stays null until a
     * bid has succeeded.
     */
    private String bidInfo;

    public AmazonC2sBannerAdapter(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdAdapterListener adAdapterListener, AdCallback adCallback) {
        super(viewGroup, context, adzConfig, adAdapterListener, adCallback);
    }

    private void log(String msg) {
        String logTag = "------Amazon C2S banner ";
        AdLogger.LogDByDebug(adPlatConfig.platId + logTag + "-" + msg);
    }

    /**
     * One listener serves every DTBAdView made here; open and leave-application events are only
     * logged, and a failed load reports an empty reason.
     */
    private DTBAdBannerListener listener = new DTBAdBannerListener() {
        @Override
        public void onAdLoaded(View view) {
            log(" onAdLoaded ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdFailed(View view) {
            log(" onAdFailed ");
            notifyRequestAdFail("");
        }

        @Override
        public void onImpressionFired(View view) {
            log(" onImpressionFired ");
            notifyShowAd();
        }

        @Override
        public void onAdClicked(View view) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdOpen(View view) {
            log(" onAdOpen ");
        }

        @Override
        public void onAdClosed(View view) {
            log(" onAdClosed ");
            notifyCloseAd();
        }

        @Override
        public void onAdLeftApplication(View view) {
            log(" onAdLeftApplication ");
        }
    };

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {
        log(" onPause");
        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    public void onResume() {
        log(" onResume");
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public boolean isPreLoadBid() {
        return true;
    }

    @Override
    public boolean canShowOrCacheLoad() {
        return false;
    }

    @Override
    public BidRequestBuilder preLoadBid() {
        log(" preLoadBid");

        // The context must be an Activity for this cast to succeed; a null or finishing Activity
        // yields null and no bid is made.
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return null;
        }
        // adIdVals must be "appId,adItemId": a single value such as "abc" gives keys of length 1
        // and a null result, while values after the second are ignored.
        String[] keys = adPlatConfig.adIdVals.split(",");
        if (keys.length < 2) {
            return null;
        }
        String appId = keys[0];
        String adItemId = keys[1];


        AmazonSdkManager.getInstance().initSDK(ctx,appId,null);

        DTBAdRequest adRequest = new DTBAdRequest();
        adRequest.setSizes(new DTBAdSize(320, 50, adItemId));
        adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull com.amazon.device.ads.AdError adError) {
                log(" onFailure");
                notifyBidPrice(0.0);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                log(" onSuccess");
                // The price-point value goes through getPrice and is divided by 1000, so a
                // getPrice result of 1500 gives an ecpm of 1.5.
                double ecpm = AmazonSdkManager.getPrice(SDKUtilities.getPricePoint(dtbAdResponse)) / 1000.0d;
                bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
                String crid = dtbAdResponse.getCrid();
                log("creativeId:" + crid);
                setCreativeId(crid);
                notifyBidPrice(ecpm);
            }
        });
        // The bid runs asynchronously, so this returns before either callback has run, and the
        // price arrives later through notifyBidPrice.
        return new BidRequestBuilder();

    }

    @Override
    public boolean startRequestAd() {
        log(" startRequestAd");
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return false;
        }

        ((Activity) this.ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bidInfo comes from preLoadBid's success callback, so that bid must have
                // succeeded before this runs.
                adView = new DTBAdView(ctx, listener);
                adView.fetchAd(bidInfo);
            }
        });
        // True only means the fetch was queued on the UI thread; load success or failure comes
        // later through the listener.
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return;
        }

        ((Activity) this.ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null && adView != null) {
                    // Clearing rootView first leaves the banner as its only child, laid out at the
                    // same 320x50 size the bid asked for.
                    rootView.removeAllViews();
                    int widthPixels = DimensionUtil.dip2px(ctx, 320.0F);
                    int heightPixels = DimensionUtil.dip2px(ctx, 50.0F);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rootView.addView(adView, lp);
                }
            }
        });
    }
}
