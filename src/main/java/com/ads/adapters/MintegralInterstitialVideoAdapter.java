/*
 * Serves Mintegral interstitial video through server-to-server bidding. preLoadBid reads the app
 * and unit ids from the comma-separated config and builds a bid request. onBidResult keeps the
 * payload and reports the price. startRequestAd creates the SDK handler on the UI thread and loads
 * from that payload. startShowAd shows the ad, and receiveBidResult reports win or loss using the
 * stored bid URLs. The listener turns SDK callbacks into the base class's notify calls, and
 * canReportVideoComplete gates the completion and reward reports.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.Map;

import bidhelper.BidRequestBuilder;
import bidhelper.BidResult;
import callback.AdAdapterCallback;
import config.AdAdapterConfig;
import config.AdAdapterListener;
import debuglogger.AdLogger;
import helper.AdStringHelper;

public class MintegralInterstitialVideoAdapter extends AdAdapterBase {

    public static final int ADPLAT_S2S_ID = 240;

    /**
     * app id
     */
    private String mAppid;

    private String mUnitid;

    private BidResult resultBidder;

    private MBBidInterstitialVideoHandler mbBidInterstitialVideoHandler;

    private String mPayload;

    /**
     * Set by onAdShow and cleared when a show starts or fails. A close reports completion and
     * reward only while it is set.
     */
    private volatile boolean canReportVideoComplete = false;

    public MintegralInterstitialVideoAdapter(Context ctx, AdAdapterConfig adPlatConfig, AdAdapterListener adapterListener, AdAdapterCallback adapterCallback) {
        super(ctx, adPlatConfig, adapterListener, adapterCallback);
    }

    @Override
    public boolean isLoaded() {
        // Loaded means a handler exists and its bid-loaded ad is ready.
        return mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady();
    }

    @Override
    public void receiveBidResult(boolean isWinner, double secondPrice, String currencyStr, Map<String, Object> paramBuild) {
        super.receiveBidResult(isWinner, secondPrice, currencyStr, paramBuild);
        // With no bid result stored there are no URLs, so only the base class sees the outcome.
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), secondPrice, currencyStr);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        // The payload is kept for startRequestAd, which loads nothing when it is empty.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    private void log(String msg) {
        AdLogger.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Inters To Video " + msg);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mbBidInterstitialVideoHandler != null) {
            // The listener is detached before the handler is dropped.
            mbBidInterstitialVideoHandler.setInterstitialVideoListener(null);
            mbBidInterstitialVideoHandler = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public void onResume() {

    }

    @Override
    public BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        // For example, "a,b,c" gives app id a and unit id c. The second part is not read here, and
        // fewer than three parts returns null.
        String[] vals = adPlatConfig.adIdVals.split(",");
        if (vals.length < 3) {
            return null;
        }
        mAppid = vals[0];
        mUnitid = vals[2];
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // If the SDK is not initialized yet, this call only starts initialization and returns no
        // request.
        if (!MintegralSdkManager.getInstance().isInit()) {
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        // The buyer uid from the SDK is sent as the bid token.
        String buyerId = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerId);
        BidRequestBuilder builder =
                new BidRequestBuilder()
                        .setAppId(mAppid)
                        .setPlacementId(mUnitid)
                        .setPlatId(AdStringHelper.formatId(15))
                        .setAdzTag(AdStringHelper.formatId(adPlatConfig.platId))
                        .setInstl(1)
                        .setToken(buyerId)
                        .setSdkVer("MAL_16.5.91")
                        .setzKey(adzConfig.adzCode)
                        .setAdzType(adzConfig.adzType);

        // The floor is sent only when the zone's custom parameter equals "1". It uses the
        // configured price in USD.
        boolean isReturnFloor = TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "1");
        if (isReturnFloor) {
            builder.setS2s_return_floor_price(isReturnFloor);
            builder.setBidFloor(getConfigAdPrice());
            builder.setBidFloorCur("USD");
        }
        return builder;
    }

    private NewInterstitialListener interstitialListener = new NewInterstitialListener() {
        @Override
        public void onLoadCampaignSuccess(MBridgeIds id) {
            log("onLoadCampaignSuccess:" + id);
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds id) {
            log("onResourceLoadSuccess " + "请求成功" + id);
            // A resource success counts only if the handler is still held and reports ready.
            // Otherwise it is reported as a failure.
            if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                String requestId = mbBidInterstitialVideoHandler.getRequestId();
                log("creativeId:" + requestId);
                // The SDK request id is used as the creative id.
                setCreativeId(requestId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail("虽然返回成功，实际失败");
            }
        }

        @Override
        public void onResourceLoadFail(MBridgeIds id, String errorMsg) {
            log("id: " + id + "onResourceLoadFail " + "请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(errorMsg);
        }

        @Override
        public void onAdShow(MBridgeIds id) {
            log("id: " + id + " onAdShow " + "展示广告");
            canReportVideoComplete = true;
            notifyVideoStarted();
        }

        @Override
        public void onAdClose(MBridgeIds id, RewardInfo rewardInfo) {
            log(" onAdClose " + "广播广告 " + id);
            // Completion and reward are reported together, with an empty reward string, and only
            // if onAdShow fired for this show.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onEndcardShow(MBridgeIds id) {
            log(" ==onEndcardShow==" + id);
        }

        @Override
        public void onVideoComplete(MBridgeIds id) {
            log(" onVideoComplete" + id);
        }

        @Override
        public void onAdClicked(MBridgeIds id) {
            log(" onAdClicked " + "点击广告" + id);
            notifyClickAd();
        }

        @Override
        public void onShowFail(MBridgeIds id, String message) {
            log("id: " + id + " onShowFail " + "展示失败" + message);
            // Clearing the flag keeps a later close from reporting completion or reward.
            canReportVideoComplete = false;
            notifyShowAdError(0, message);
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds id, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + id);
        }
    };


    @Override
    public boolean startRequestAd() {
        //必须在ui线程
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each request builds a new handler for mUnitid, replacing any earlier one.
                mbBidInterstitialVideoHandler = new MBBidInterstitialVideoHandler(ctx, "", mUnitid);
                mbBidInterstitialVideoHandler.setInterstitialVideoListener(interstitialListener);
                if (!TextUtils.isEmpty(mPayload) && mbBidInterstitialVideoHandler != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(mPayload);
                }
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
                // Reset before showing, so only an onAdShow from this show enables the reward. If
                // the handler is not ready, nothing is shown and nothing is reported.
                canReportVideoComplete = false;
                if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                    mbBidInterstitialVideoHandler.showFromBid();
                }
            }
        });
    }
}
