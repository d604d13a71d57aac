/*
 * Loads and plays a Mintegral rewarded video and forwards its callbacks to the base adapter's
 * notify methods. startRequestAd takes the unit id from the third comma-separated entry of
 * adIdVals and starts mediation SDK init. After init, loadVideo runs on the UI thread: it creates
 * or reuses the handler, then either reports a cached ad at once or calls load. The shared
 * listener reports load results, show, completion with reward, clicks and close, and startShowAd
 * plays only a ready ad. onFinishClearCache detaches the listener and drops the handler so the
 * next load builds a new one.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

import config.AdAdapterConfig;
import config.AdAdapterListener;
import helper.LogUtil;
import init.InitCallback;
import listener.AdAdapterCallback;

/**
 * Mintegral激励视频广告实现类
 */
public class MintegralRewardVideoAdapter extends AdAdapterBase {
    public final static int ADPLAT_ID = 661;
    private String mPid;
    /**
     * Static, so all instances share it; log rewrites it with this adapter's platId before each
     * use.
     */
    private static String TAG = "661------Mintegral Video ";

    /**
     * Created in loadVideo and kept across requests for the same unit id; null before the first
     * load and after onFinishClearCache.
     */
    private MBRewardVideoHandler mMTGRewardVideoHandler = null;

    public MintegralRewardVideoAdapter(Context ctx, AdAdapterConfig adAdapterConfig, AdAdapterListener adapterListener, AdAdapterCallback callback) {
        super(ctx, adAdapterConfig, adapterListener, callback);
    }

    private void log(String msg) {
        TAG = adPlatConfig.platId + "------Mintegral Video ";
        LogUtil.LogDByDebug(TAG + msg);
    }

    @Override
    public boolean isLoaded() {
        return mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady();
    }

    /**
     * 请求广告，返回是否已发起请求
     */
    @Override
    public boolean startRequestAd() {
        log("广告开始");
        String[] params = adPlatConfig.adIdVals.split(",");
        // At least three entries are needed; for example "a,b,c" uses "c" as the unit id.
        if (params.length < 3) {
            return false;
        }
        String unitid = params[2];//mintegral unit_id  广告id
        log(" unitid: " + unitid);

        if (TextUtils.isEmpty(unitid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Returns true once init has started; the load result comes later through
        // notifyRequestAdSuccess or notifyRequestAdFail.
        MediationSdkInitializer.getInstance().initSDK(ctx, adPlatConfig.adIdVals, new InitCallback() {
            @Override
            public void onInitSucceed(Object result) {
                loadVideo(unitid);
            }

            @Override
            public void onInitFail(Object msg) {
                notifyRequestAdFail("onInitFail");
            }
        });
        return true;
    }

    public RewardVideoListener mRewardVideoListener = new RewardVideoListener() {
        @Override
        public void onVideoLoadSuccess(final MBridgeIds mBridgeIds) {
            log("onVideoLoadSuccess:"+mBridgeIds.getUnitId());
            if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady()) {
                String requestId = mMTGRewardVideoHandler.getRequestId();
                String creativeId = mMTGRewardVideoHandler.getCreativeIdWithUnitId();
                log("creativeId:"+ requestId);
                log(" creativeIdWithUnitId:"+ creativeId);
                // The request id, not the unit creative id, is stored as the creative id.
                setCreativeId(requestId);

                notifyRequestAdSuccess();//通知加载成功!
            } else {
                notifyRequestAdFail("虽然返回成功，实际失败，重新请求");//通知加载失败!
            }

        }

        @Override
        public void onLoadSuccess(MBridgeIds mBridgeIds) {
            log("onLoadSuccess");
        }

        @Override
        public void onVideoLoadFail(final MBridgeIds mBridgeIds, String s) {
            log("onVideoLoadFail errorMsg = " + s);
            notifyRequestAdFail("errorMsg = " + s);
        }

        @Override
        public void onAdShow(MBridgeIds mBridgeIds) {
            log("onAdShow");
            notifyVideoStarted();
        }

        @Override
        public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
            log("onAdClose");
            notifyCloseVideoAd();
        }

        @Override
        public void onVideoComplete(MBridgeIds mBridgeIds) {
            log("onVideoComplete");
            // Completion is reported both as completed and as rewarded, with an empty reward
            // value.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onEndcardShow(MBridgeIds mBridgeIds) {
            log("onEndcardShow");
        }

        @Override
        public void onShowFail(MBridgeIds mBridgeIds, String s) {
            log("onShowFail");
            notifyShowAdError(0, s);
            notifyCloseVideoAd();
        }

        @Override
        public void onVideoAdClicked(MBridgeIds mBridgeIds) {
            log("onVideoAdClicked");
            notifyClickAd();
        }
    };

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the handler may have been
                // cleared after the show was requested.
                if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady()) {
                    mMTGRewardVideoHandler.show();
                }
            }
        });

    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mMTGRewardVideoHandler!=null){
            // The listener is detached before the reference is dropped, so later callbacks from
            // this handler no longer reach the adapter.
            mMTGRewardVideoHandler.setRewardVideoListener(null);
            mMTGRewardVideoHandler = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }


    private void loadVideo(final String pid) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //没有加载器或广告位变化时重新创建
                if (mMTGRewardVideoHandler == null || !pid.equals(mPid)) {
                    mMTGRewardVideoHandler = new MBRewardVideoHandler(ctx, "", pid);
                    mMTGRewardVideoHandler.setRewardVideoListener(mRewardVideoListener);
                }

                // Remembered so the next call with the same unit id reuses this handler and its
                // cached ad.
                mPid = pid;

                // A cached ad is reported at once without a new load; otherwise onVideoLoadSuccess
                // in the listener reports the result of load.
                if (mMTGRewardVideoHandler.isReady()) {
                    log("广告已经缓存，可以直接播放");
                    String requestId = mMTGRewardVideoHandler.getRequestId();
                    String creativeId = mMTGRewardVideoHandler.getCreativeIdWithUnitId();
                    log("creativeId:"+ requestId);
                    log(" creativeIdWithUnitId:"+ creativeId);
                    setCreativeId(requestId);
                    notifyRequestAdSuccess();//通知加载成功
                } else {
                    log("广告已经没有缓存，重新load");
                    mMTGRewardVideoHandler.load();
                }
            }
        });

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
