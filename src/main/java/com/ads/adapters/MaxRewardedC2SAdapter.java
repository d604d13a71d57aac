/*
 * Loads and shows AppLovin MAX rewarded video ads for one placement id, and reports their price
 * and revenue. startRequestAd takes the first id from adIdVals and makes sure the AppLovin SDK is
 * initialized. It then either reuses a ready ad left in AdCacheManager by an earlier timed-out
 * request, or calls loadAd for a fresh one. MaxRewardedAd callbacks go through
 * maxRewardedAdListener into the inherited notify methods, and notifyAdLoad works out which child
 * network won and sets the price and report fields. requestC2STimeOut puts a still-loading ad into
 * the cache, and startShowAd shows the ad on the UI thread.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import DebugLogger.AdRevenueReporter;
import DebugLogger.AdRevenueReporter.AdsRevenueBean;
import DebugLogger.BiddingPidResolver;
import format.AdStringHelper;
import gson.config.bean.local.VirIds;
import report.PriceReporter;

import java.util.HashMap;
import java.util.List;

public class MaxRewardedC2SAdapter extends AdAdapterBase {
    public static final int ADPLAT_C2S_ID = 859;//平台id

    /**
     * Network names from MaxAd.getNetworkName that count as AppLovin's own demand; their prices go
     * through reportAdvPrice instead of PriceReporter, and setBidPlatformId turns on data
     * reporting for both.
     */
    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";
    private MaxRewardedAd rewardedAd;
    private String mPid;
    private config.AdVirIds mVirIds = null;
    /**
     * Revenue of the loaded ad as given by MaxAd.getRevenue; loadAd resets it to 0, and
     * isErrorMetaPrice may raise it to floorPrice.
     */
    private double ecpm = 0.0;
    /**
     * Child placement resolved in notifyAdLoad; startShowAd uses it as the key when saving the
     * bidding price.
     */
    private String childPlacementId;
    /**
     * Set once loadAd has created the ad; requestC2STimeOut caches the ad only when this is true.
     */
    private boolean isStartLoad;
    /**
     * True when the ad came from the cache; onAdDisplayed then sends
     * adsOnAdTimeOutShowNewEvent(200).
     */
    private boolean isCacheInstance;
    /**
     * Filled by setBidPlatformId and returned as is by getExtraReportParameter; startRequestAd
     * clears it so keys from a previous winning network are not carried over.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();//其他附加字段
    /**
     * Assigned only in the branch of notifyAdLoad where the price is non-positive or a Facebook
     * price was raised to the floor; otherwise it keeps its earlier value, "" at first.
     */
    private String adNetWorkName = "";//当前加载的渠道广告 名称
    /**
     * Set by requestC2STimeOut when no creative id has arrived yet; the review listener in loadAd
     * forwards a later id to it, so the cached MaxAdTimeout still gets one.
     */
    private MaxAdReviewListener maxCreativeIdListener;


    public MaxRewardedC2SAdapter(Context ctx, config.AdAdapterConfig adconfig, config.AdAdapterListener adplatformEventListener, params.AdAdapterCallback callback) {
        super(ctx, adconfig, adplatformEventListener, callback);
    }

    @Override
    public int getMediationType() {
        return 3;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    private boolean isErrorMetaPrice(String sdkNetName) {
        // Only a Facebook win below the floor is changed: with floorPrice 0.5 and ecpm 0.2, ecpm
        // becomes 0.5 and the method returns true; other networks leave ecpm untouched.
        if (ecpm < floorPrice && "Facebook".equalsIgnoreCase(sdkNetName)) {
            ecpm = floorPrice;
            return true;
        }
        return false;
    }

    private void loadAd() {

        isStartLoad = true;
        // The cast requires ctx to be an Activity; the ad instance is obtained for mPid.
        rewardedAd = MaxRewardedAd.getInstance(mPid, (Activity) ctx);
        AmazonBannerHelper.getInstance().addMaxAmazonVideo(ctx, adzConfig, rewardedAd);

        // Reset so a price from an earlier load is not reported for this one.
        ecpm = 0.0;
        //创意id

        rewardedAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
                // The id is stored on this adapter and passed on to a waiting cache entry if
                // requestC2STimeOut registered one.
                setCreativeId(creativeId);
                if (maxCreativeIdListener != null) {
                    maxCreativeIdListener.onCreativeIdGenerated(creativeId, maxAd);
                }
            }
        });

        // Listeners are installed before rewardedAd.loadAd is called, so load callbacks reach
        // them.
        rewardedAd.setListener(maxRewardedAdListener);
        // Ad Revenue listener
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                log("onAdRevenuePaid ad " + maxAd);
                if (maxAd != null) {
                    double singleShowPrice = maxAd.getRevenue();//预估美元价格
                    log("onAdRevenuePaid  singleShowPrice：" + singleShowPrice);
                    AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, maxAd.getRevenue());
                    String adPlatStr = maxAd.getNetworkName();
                    // Decides both the price report route and where reportMaxValue takes the
                    // creative id from.
                    boolean isExchange = TextUtils.equals(adPlatStr, NETWORKNAME) || TextUtils.equals(adPlatStr, NETWORKNAME_EXCHANGE);

                    int adPlat = DebugLogger.AdsUtils.getAdzPlatByName(adPlatStr);

                    boolean canSendPrice = DebugLogger.AdsUtils.canReportPurchase(maxAd.getRevenue(), adPlat, adzConfig.priceFilterMap);
                    String reportChild = ReportHelper.getReportPid(maxAd, adzConfig, isBidding());
                    // Price reports go out only when canReportPurchase allows it and revenue is
                    // positive; the revenue bean below is reported either way, with canSendPrice
                    // passed along.
                    if (canSendPrice && maxAd.getRevenue() > 0) {
                        // Revenue per impression is scaled by 1,000,000 before formatting, so
                        // 0.0025 becomes 2500.0.
                        String adValue = AdStringHelper.formatPrice(maxAd.getRevenue() * 1000000);
                        if (isExchange) {
                            reportAdvPrice(adValue, 1);
                        } else {
                            PriceReporter.getInstance().reportPrice(reportChild, adValue, mPid);
                        }
                        reportUnionAdvPrice(adValue);
                    }

                    AdsRevenueBean adsRevenueBean = new AdsRevenueBean(maxAd.getRevenue(),
                            adPlatConfig.platId,
                            adzConfig.adzCode, adPlatStr, 0);
                    adsRevenueBean.setPrecisionTypeStr(maxAd.getRevenuePrecision());
                    reportMaxValue(adsRevenueBean, isExchange, reportChild, canSendPrice);

                }
            }
        });

        rewardedAd.loadAd();
        // After the load call, the request time is recorded and bid request reports are sent for
        // the child ids and the union.
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
    }

    /**
     * Public so it can be reattached to a cached ad in startRequestAd, which routes that ad's
     * callbacks to this adapter.
     */
    public MaxRewardedAdListener maxRewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            log(" onAdLoaded");
            notifyAdLoad(maxAd);
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            log(" onAdDisplayed");
            notifyVideoStarted();
            // Only an ad taken from the cache sends this event when displayed.
            if (isCacheInstance) {
                adsOnAdTimeOutShowNewEvent(200);
            }
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            log(" onAdHidden");
            notifyCloseVideoAd();

        }

        @Override
        public void onAdClicked(MaxAd maxAd) {

            log("  onAdClicked : ");
            notifyClickAd();

        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            log("onAdLoadFailed: " + maxError.getMessage());
            notifyRequestAdFail(maxError.getMessage());

        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            log("  onAdDisplayFailed : ");
            notifyShowAdError(error.getCode(), error.getMessage());

        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            log("onRewardedVideoStarted");

        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
            log(" onRewardedVideoCompleted");
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // The reward callback drives both the completed and rewarded notifications;
            // onRewardedVideoCompleted only logs.
            log(" onUserRewarded");
            notifyVideoCompleted();
            notifyVideoRewarded("");

        }
    };

    private void reportMaxValue(AdsRevenueBean adsRevenueBean, boolean exchange, String reportPid, boolean addStatus) {

        // Runs 2 seconds later on the main looper, so a creative id that reached the review
        // listener within that time is included in the report.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adsRevenueBean.setCreativeIdPrimary(creativeId);

                if (exchange) {
                    adsRevenueBean.setCreativeId(creativeId);
                } else {
                    // For non-exchange demand the creative id is looked up in PriceReporter by the
                    // report pid; this local hides the field of the same name.
                    String creativeId = PriceReporter.getInstance().getCreativeId(reportPid);
                    adsRevenueBean.setCreativeId(creativeId);
                }

                AdRevenueReporter.getInstance().reportMaxAppPurchase(adsRevenueBean, addStatus);
            }
        }, 2 * 1000);
    }


    private void setBidPlatformId(String sdkNetName) {
        // notifyAdLoad always passes a non-null name, substituting "" for a missing one, so this
        // switch on a String gets a value.
        switch (sdkNetName) {
            case NETWORKNAME:
                canReportData = true;//数据上报
                break;
            // Exchange demand is reported with a fixed platform id plus this adapter's platId as
            // parent.
            case NETWORKNAME_EXCHANGE:
                extraReportParameter.put("platformId", 871);
                extraReportParameter.put("isSubPlat", 3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                canReportData = true;//数据上报
                break;
            // Any other network turns off data reporting; bidding is reported only when the
            // resolved VirIds has bidding == 1, and its ids fill the report map.
            default:
                canReportData = false;//数据上报
                // Without VirIds the method returns before adding keys, so the map stays as
                // cleared by startRequestAd.
                if (mVirIds == null) {
                    canReportBidding = false;//上报竞价
                    return;
                }
                if (mVirIds.bidding == 1) {
                    canReportBidding = true;//上报竞价
                } else {
                    canReportBidding = false;//上报竞价
                }
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", 3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                break;
        }
    }


    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Max C2S Video ";
        DebugLogger.LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public String getAdNetworkName() {
        return this.adNetWorkName;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    private void notifyAdLoad(final MaxAd maxAd) {

        log("notifyAdLoad");
        // A null ad is ignored: neither success nor failure is notified.
        if (null == maxAd) {
            return;
        }
        //上报价格

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                String netWorkName = "";
                if (maxAd.getNetworkName() != null) {
                    netWorkName = maxAd.getNetworkName();
                }
                log(" Video Loaded name : " + netWorkName + " pid " + maxAd.getNetworkPlacement());
                // The child placement is resolved first, because the VirIds lookup on the next
                // line is keyed by it.
                childPlacementId = BiddingPidResolver.getInstance().getMaxBiddingReportPid(netWorkName, maxAd.getNetworkPlacement(), adzConfig, mPid);
                mVirIds = BiddingPidResolver.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);
                ecpm = maxAd.getRevenue();
                //获取min ecpm
                if (isErrorMetaPrice(netWorkName) || ecpm <= 0) {
                    reportFilledValueEvent(netWorkName, childPlacementId, maxAd.getRevenue());
                    adNetWorkName = netWorkName;

                }
                setBidPlatformId(netWorkName);
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);

            }
        }, 500);


    }


    @Override
    public boolean isLoaded() {
        // Requires both a created ad and the SDK reporting it ready.
        if (rewardedAd != null && rewardedAd.isReady()) {
            log(" isLoad true : ");
            return true;
        }
        return false;
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {

        log("isRequestingC2SInstanceAds");
        // Only the first comma-separated id counts; an empty adIdVals splits to a single "" and
        // fails the isEmpty check below.
        String[] idvalsArray = adPlatConfig.adIdVals.split(",");
        if (idvalsArray.length < 1) {
            return false;
        }
        String pid = idvalsArray[0];
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        MaxAdTimeout adTimeout = AdCacheManager.getMaxAds(pid);
        if (adTimeout == null) {
            return false;
        }
        // True only when a cache entry exists for this pid whose ad has not finished loading.
        return !adTimeout.isLoadAds();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // A timed-out request leaves rewardedAd and its listener in place; requestC2STimeOut is
        // the path that hands such an ad to AdCacheManager.
        if (rewardedAd != null && !isTimeOut) {
            rewardedAd.setListener(null);
            rewardedAd = null;

        }

    }

    public void reportChildBidRequest() {

        List<VirIds> ads = adPlatConfig.admobPlatVirIds;
        if (ads == null || ads.isEmpty()) {
            return;
        }
        for (VirIds ad : ads) {
            // A bid request is reported for each child VirIds with bidding == 1, tagged with the
            // parent platId.
            if (ad.getBidding() == 1) {
                reportBidPriceRequest(ad.getPlatformId(), ad.getAdzPlat(), ad.getVirId(), 3, adPlatConfig.platId);

            }
        }
    }

    /**
     * 进入缓存池
     */
    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " rewardedAd " + rewardedAd);
        // Only an ad whose load has started is wrapped, together with its start time, and stored
        // under mPid.
        if (isStartLoad && rewardedAd != null) {
            final String myPid = mPid;
            MaxAdTimeout adTimeout = new MaxAdTimeout(myPid, rewardedAd);

            adTimeout.setStartRotaRequestTime(getStartRotaRequestTime());
            // If the creative id is already known it is copied now; otherwise the entry is
            // registered to receive it later.
            if (!TextUtils.isEmpty(creativeId)) {
                adTimeout.setCreativeId(creativeId);
            } else {
                maxCreativeIdListener = adTimeout;
            }

            AdCacheManager.putMaxAds(mPid, adTimeout);
        }
    }

    @Override
    public boolean startRequestAd() {

        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        String[] idvalsArray = adPlatConfig.adIdVals.split(",");
        if (idvalsArray.length < 1) {
            return false;
        }
        mPid = idvalsArray[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        // ctx must be an Activity; a finishing one refuses the request.
        if (ctx == null || ((Activity) ctx).isFinishing())
            return false;
        // If AppLovinSdkHolder refuses init at request time, the request fails right away.
        if (!AppLovinSdkHolder.getInstance().InitAtRequest()) {
            return false;
        }
        AppLovinSdkHolder.getInstance().getApplovinSdk(ctx).setMediationProvider("max");
        AppLovinSdkHolder.getInstance().initSDK(ctx, "", new SdkManager.SdkInitListener() {
            @Override
            public void onInitSucceed(Object initResult) {
                log("onInitSucceed");
                // A timed-out request or a finishing activity drops the init result.
                if (ctx == null || ((Activity) ctx).isFinishing() || isTimeOut) {
                    return;
                }

                final String myPid = mPid;
                MaxAdTimeout adTimeout = AdCacheManager.getMaxAds(myPid);

                // With no cache entry a fresh load starts; a ready cached ad is reused; an entry
                // still loading matches neither branch, so this request neither loads nor
                // notifies.
                if (adTimeout == null) {
                    loadAd();
                } else if (adTimeout.isLoadAds() && adTimeout.getRewardedAd() != null) {
                    log("存在缓存，直接使用");
                    isCacheInstance = true;
                    setStartRotaRequestTime(adTimeout.getStartRotaRequestTime());
                    // Removed before reuse so no other request can take the same ad.
                    AdCacheManager.removeMaxAds(myPid);
                    rewardedAd = adTimeout.getRewardedAd();
                    // Rebinding the listener sends the cached ad's callbacks to this adapter.
                    rewardedAd.setListener(maxRewardedAdListener);

                    if (!TextUtils.isEmpty(adTimeout.getCreativeId())) {
                        setCreativeId(adTimeout.getCreativeId());
                    } else {
                        adTimeout.setMaxAdReviewListener(new MaxAdReviewListener() {
                            @Override
                            public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
                                setCreativeId(s);
                            }
                        });
                    }

                    // getAdInfo may be null, in which case notifyAdLoad returns without notifying.
                    notifyAdLoad(adTimeout.getAdInfo());
                }
            }

            @Override
            public void onInitFail(Object errorResult) {
                log("onInitFail");
                notifyRequestAdFail("onInitFail");
            }
        });
        // True only means the request started; the outcome arrives later through the init and ad
        // callbacks.
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing())
            return;
        // The bidding price is saved under the child placement before the show starts.
        PriceReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread; if not ready, nothing is shown and
                // no error is notified.
                if (rewardedAd != null && rewardedAd.isReady()) {
                    rewardedAd.showAd();
                }
            }
        });

    }
}
