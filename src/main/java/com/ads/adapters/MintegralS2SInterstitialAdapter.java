/*
 * Connects a server-to-server bidding interstitial to the bidding adapter base, and its calls must
 * come in a fixed order. preLoadBid reads the app and unit ids and builds a bid request.
 * onBidResult stores the winning result and its payload, startRequestAd loads the ad from that
 * payload on the UI thread, and startShowAd shows it. Readiness comes from the SDK handler's
 * isBidReady, not from a local flag. The listener reports load, show, click and close events, and
 * receiveBidResult passes the stored result's win and loss URLs on once the auction outcome is
 * known.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.Map;

import bidding.BidRequestBuilder;
import bidding.BidResult;
import callbacks.AdAdapterCallbackS2S;
import config.AdAdapterListener;
import config.AdS2SAdapterConfig;
import logging.AdLogger;
import util.AdStringHelper;

public class MintegralS2SInterstitialAdapter extends BiddingAdapterBase {


    public static final int ADPLAT_S2S_ID = 789;
    /**
     * Created anew by each startRequestAd on the UI thread and set to null by onFinishClearCache.
     */
    private MBBidNewInterstitialHandler mbBidNewInterstitialHandler;
    private String mAppid;
    private String mUnitid;
    /**
     * Bid payload from the winning result; startRequestAd loads from it only when it is non-empty.
     */
    private String mPayload;
    /**
     * Stored winning result; receiveBidResult returns early while it is null.
     */
    private BidResult resultBidder;

    public MintegralS2SInterstitialAdapter(Context context, AdS2SAdapterConfig adapterCfg, AdAdapterListener adapterListener, AdAdapterCallbackS2S bidAdapterCb) {
        super(context, adapterCfg, adapterListener, bidAdapterCb);
    }

    @Override
    public boolean isLoaded() {
        return null != mbBidNewInterstitialHandler && mbBidNewInterstitialHandler.isBidReady();
    }

    private NewInterstitialListener videoListener = new NewInterstitialListener() {
        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
          log( "onLoadCampaignSuccess"+":"+ids);
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess" + " 请求成功"+ids);
            // A resource-load success counts only if the handler still exists and reports a ready
            // bid, otherwise it is reported as a failure. The handler's request id becomes the
            // creative id.
            if(null!= mbBidNewInterstitialHandler && mbBidNewInterstitialHandler.isBidReady()){
                String creativeId = mbBidNewInterstitialHandler.getRequestId();
                log("creativeId:"+ creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            }else{
                notifyRequestAdFail("虽然返回成功，实际失败" );
            }
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + "onResourceLoadFail" + " 请求失败" + " errorCode :" + errorMsg);
            notifyRequestAdFail(errorMsg);
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked" + " 点击广告"+ids);
            notifyClickAd();

        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("id: " + ids + " onAdShow" + " 展示广告");
            notifyShowAd();
        }

        @Override
        public void onShowFail(MBridgeIds ids, String message) {
            log("id: " + ids + " onShowFail" + " 展示失败" + message);
            // A show failure passes code 0 with the SDK message and then a close, so the show flow
            // ends.
            notifyShowAdError(0, message);
            notifyCloseAd();

        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log( " onAdClose" + " 广播广告 " + ids);
            notifyCloseAd();

        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
          log(" ==onEndcardShow" + "=="+ids);

        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
           log( " onVideoComplete" + " 视频播放完成"+ids);
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==" + " "+" MBridgeIds :" + ids);

        }
    };

    private void log(String text) {
        AdLogger.LogDByDebug(adPlatConfig.platId+"------Mintegral S2S Inters " + text);
    }

    @Override
    public void onBidResult(BidResult winnerResult) {
        log(" onBidResult");
        resultBidder = winnerResult;
        // The payload is kept for startRequestAd, so this must run before the load; the price goes
        // to the bidding base right away.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log( " onFinishClearCache");
        // Detaches the listener and drops the handler. isLoaded returns false afterwards.
        if (mbBidNewInterstitialHandler != null) {
            mbBidNewInterstitialHandler.setInterstitialVideoListener(null);
            mbBidNewInterstitialHandler = null;
        }
    }

    @Override
    public BidRequestBuilder preLoadBid() {
        log( " preLoadBid");
        String adUnitId = adPlatConfig.adIdVals;
        // Example: "a,b,c" gives mAppid "a" and mUnitid "c", and the middle entry is not read
        // here. With fewer than three entries, null is returned and no request is built.
        String[] split = adUnitId.split(",");
        if (split.length < 3) {
            return null;
        }
        mAppid = split[0];
        mUnitid = split[2];

        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing())
            return null;
        // If the SDK is not initialised yet, init starts with the whole config string and this
        // call returns null without building a bid request.
        if (!MediationSdkInitializer.getInstance().isInit()) {
            MediationSdkInitializer.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The SDK's buyer uid is sent as the bid token.
        String token = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid "+token);
        BidRequestBuilder bidRequestBuilder = new BidRequestBuilder()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(AdStringHelper.toIdString(15))
                .setAdzTag(AdStringHelper.toIdString(adPlatConfig.platId))
                .setInstl(1)
                .setToken(token)
                .setSdkVer("MAL_16.5.91")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);


        // The floor is added only when the custom param s2s_return_floor_price equals "1". A
        // missing value or any other string leaves the request without a floor. The floor is the
        // configured price, in USD.
        boolean isS2sReturnFloorPrice = TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "1");
        if (isS2sReturnFloorPrice) {
            bidRequestBuilder.setS2s_return_floor_price(isS2sReturnFloorPrice);
            bidRequestBuilder.setBidFloor(getConfigAdPrice());
            bidRequestBuilder.setBidFloorCur("USD");
        }
        return bidRequestBuilder;
    }



    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        if (ctx == null || ((Activity) ctx).isFinishing()) return false;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is built with an empty first id and the unit id from preLoadBid. The
                // listener is set before loading, so the load callbacks reach videoListener.
                mbBidNewInterstitialHandler = new MBBidNewInterstitialHandler(ctx, "", mUnitid);
                mbBidNewInterstitialHandler.setInterstitialVideoListener(videoListener);
                if (!TextUtils.isEmpty(mPayload) && null != mbBidNewInterstitialHandler) {
                    mbBidNewInterstitialHandler.loadFromBid(mPayload);
                }
            }
        });
        // Returns true once the work is posted; load success or failure arrives later through
        // videoListener.
        return true;
    }

    @Override
    public void startShowAd() {
        log( " startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread because onFinishClearCache may have cleared the
                // handler after the runnable was posted.
                if (mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady()) {
                    mbBidNewInterstitialHandler.showFromBid();
                }
            }
        });
    }

    @Override
    public void receiveBidResult(boolean isWin, double ecpm, String winnerDspId, Map<String, Object> ext) {
        // The base class handles the result first, and the win or loss notice then uses the stored
        // bid's nurl and lurl.
        super.receiveBidResult(isWin, ecpm, winnerDspId, ext);
        if (resultBidder == null) return;
        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), ecpm, winnerDspId);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }


}
