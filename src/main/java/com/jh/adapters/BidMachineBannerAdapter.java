/*
 * Runs a client-side bidding banner through the BidMachine SDK in two phases. preLoadBid first
 * makes sure the SDK is initialised, and on a pass where it is not, it only starts init and
 * returns null. Otherwise it builds a 320x50 BannerRequest and reports the auction price to the
 * base class through notifyBidPrice. receiveBidResult passes the win or loss on to that request,
 * startRequestAd loads a fresh BannerView from the stored request and maps its callbacks to the
 * notify methods, and startShowAd attaches the view to rootView on the UI thread. The
 * bannerRequest and auctionResult fields carry state from the bid phase into loading, so
 * preLoadBid must run before startRequestAd for a load to start.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import bid.BidRequestBuilder;
import callback.AdCallback;
import config.AdAdapterListener;
import config.AdzConfig;
import utils.DebugLogger;

import io.bidmachine.banner.BannerListener;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

import java.util.Map;

public class BidMachineBannerAdapter extends BaseBannerAdapter {

    //bidmachine C2S渠道ID
    public final static int ADPLAT_C2S_ID = 870;

    /**
     * Created on each startRequestAd and released in onFinishClearCache; startShowAd adds it to
     * rootView only while it is non-null.
     */
    private BannerView bannerView;
    /**
     * Set by the request listener when an auction succeeds and read in onAdLoaded for the creative
     * ID; it stays set until a later auction replaces it.
     */
    private AuctionResult auctionResult;
    /**
     * Built in preLoadBid; startRequestAd uses it to load, and receiveBidResult uses it to report
     * the mediation outcome.
     */
    private BannerRequest bannerRequest;

    public BidMachineBannerAdapter(ViewGroup rootView, Context ctx, AdzConfig adzConfig, AdAdapterListener listener, AdCallback callback) {
        super(rootView, ctx, adzConfig, listener, callback);
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");

        // The cast assumes ctx is an Activity; a null or finishing Activity refuses the request by
        // returning false.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Each call replaces the field with a new view and a new listener.
        bannerView = new BannerView(ctx);
        bannerView.setListener(new BannerListener() {
            @Override
            public void onAdLoaded(@NonNull BannerView bannerView) {
                log(" onAdLoaded ");
                // Stays empty when no auction result was stored, so the creative ID passed to
                // setCreativeId is then the empty string.
                String creativeId = "";
                if (auctionResult != null) {
                     creativeId = auctionResult.getCreativeId();
                }
                log("creativeId:"+creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdLoadFailed(@NonNull BannerView bannerView, @NonNull BMError bmError) {
                log(" onAdLoadFailed " + bmError.toString());
                // The BidMachine error is only logged; the base class receives an empty reason
                // string.
                notifyRequestAdFail("");
            }

            @Override
            public void onAdImpression(@NonNull BannerView bannerView) {
                log("onAdImpression");
                notifyShowAd();
            }

            @Override
            public void onAdClicked(@NonNull BannerView bannerView) {
                log(" onAdClicked ");
                notifyClickAd();
            }

            // Expiry is only logged; no notify method is called.
            @Override
            public void onAdExpired(@NonNull BannerView bannerView) {
                log(" onAdExpired ");
            }

            @Override
            public void onAdShowFailed(@NonNull BannerView bannerView, @NonNull BMError bmError) {
                log("onAdShowFailed " + bmError.toString());
                notifyShowAdError(bmError.getCode(), bmError.getMessage());
            }
        });
        // Without a request from preLoadBid nothing is loaded, yet true is still returned below.
        if (bannerRequest != null) {
            bannerView.load(bannerRequest);
        }

        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Everything in rootView is removed before the banner is added, so the banner is
                // its only child; it spans the parent's width, wraps its height and is centred.
                if (rootView != null && bannerView != null) {
                    rootView.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rootView.addView(bannerView, params);
                }
            }
        });
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Destroying and nulling the view makes a later startShowAd add nothing until the next
        // startRequestAd.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    @Override
    public BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        if (ctx == null || (((Activity) ctx).isFinishing())) {
            return null;
        }
        // adIdVals is comma-separated; only the first entry is used, as the SDK init key and as
        // the base of the placement id.
        String[] id = adPlatConfig.adIdVals.split(",");
        if (id.length < 1) {
            return null;
        }

        // On a pass where the SDK is not yet initialised, init is only started and no bid is made;
        // null tells the caller that there is no bid this round.
        if (!BidMachineSdkManager.getInstance().isInit()) {
            BidMachineSdkManager.getInstance().initSDK(ctx, id[0], null);
            return null;
        }

        // The placement id is the first entry with "banner" appended, so an entry "abc" gives
        // "abcbanner".
        String pid = id[0];
        pid += "banner";

        bannerRequest = new BannerRequest.Builder()
                .setSize(BannerSize.Size_320x50)
                .setPlacementId(pid)
                .setListener(new BannerRequest.AdRequestListener() {
                    @Override
                    public void onRequestExpired(@NonNull BannerRequest bannerRequest) {
                        log("onRequestExpired ");
                    }


                    @Override
                    public void onRequestSuccess(@NonNull BannerRequest bannerRequest, @NonNull AuctionResult auctionResult) {
                        log("onRequestSuccess");
                        if (auctionResult != null) {
                            BidMachineBannerAdapter.this.auctionResult = auctionResult;
                            // The auction price is divided by 1000 before it is reported; for
                            // example, 2.5 becomes 0.0025.
                            double price = BidMachineBannerAdapter.this.auctionResult.getPrice() / 1000.0;
                            log(" auction success price " + price);
                            notifyBidPrice(price);

                        } else {
                            // A missing auction result is reported as a bid price of 0, the same
                            // as a failed request below.
                            notifyBidPrice(0);
                        }
                    }

                    @Override
                    public void onRequestFailed(@NonNull BannerRequest bannerRequest, @NonNull BMError bmError) {
                        log("onRequestFailed " + bmError.toString());
                        notifyBidPrice(0);
                    }
                })
                .build();
        //发起竞价请求
        bannerRequest.request(ctx);
        // An empty builder means a bid was started; the price itself arrives later,
        // asynchronously, through notifyBidPrice.
        return new BidRequestBuilder();
    }

    @Override
    public void receiveBidResult(boolean isWin, double secondPrice, String lossReason, Map<String, Object> result) {
        // The base class is updated first; the SDK hears the outcome only if a request was built
        // in preLoadBid.
        super.receiveBidResult(isWin, secondPrice, lossReason, result);
        if (bannerRequest != null) {
            if (isWin) {
                bannerRequest.notifyMediationWin();
            } else {
                bannerRequest.notifyMediationLoss();
            }
        }
    }

    private void log(String msg) {
        DebugLogger.LogDByDebug(adPlatConfig.platId + "------Bidmachine C2S banner " + "-" + msg);
    }

    /**
     * Returning true marks this adapter as one that takes part in the preLoadBid bid phase.
     */
    @Override
    public boolean isPreLoadBid() {
        return true;
    }
}
