/*
 * Loads and shows an AppLovin MAX interstitial as a bidding adapter and reports its revenue.
 * startRequestAd reads the first configured id and checks that the AppLovin holder allows init at
 * request time. It then initialises the SDK and calls loadAd, which reuses or creates the
 * MaxInterstitialAd, attaches the load, review and revenue listeners, and starts loading. A load
 * success is handled 200 ms later on the main thread, where the child placement, ecpm and network
 * name are resolved and setWFPlatformId decides whether request data is reported. Revenue
 * callbacks feed the price reports and, two seconds later, a revenue bean carrying the creative ID
 * that the review listener set.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import callback.AdAdapterCallbackS2S;
import config.AdAdapterListener;
import config.AdS2SAdapterConfig;
import config.VirIdsConfig;
import helper.AdStringHelper;
import listener.SdkInitListener;
import report.PriceReporter;
import utils.AdRevenueReporter;
import utils.AdsUtils;
import utils.BiddingPidResolver;
import utils.DebugLogger;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import gson.config.bean.local.VirIds;

import java.util.HashMap;
import java.util.List;

public class MaxInterstitialAdapter extends BiddingAdapterBase {

    //max渠道ID
    public final static int ADPLAT_ID = 760;
    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";

    private MaxInterstitialAd interstitialAd;
    private String mPid;
    private VirIdsConfig mVirIds = null;
    /**
     * Cleared at each startRequestAd and filled only when the exchange network serves the load, so
     * it is empty for other networks.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    /**
     * Returned by getAdNetworkName; it is reset on each request and set only on the floor or
     * zero-revenue branch in onAdLoaded.
     */
    private String adNetWorkName = "";

    /**
     * Revenue of the loaded ad, returned by getSDKPrice; loadAd resets it to 0, and
     * isErrorMetaPrice may raise it to the configured price.
     */
    private double ecpm = 0;
    /**
     * Resolved when an ad loads; startShowAd uses it as the key for saving bidding prices.
     */
    private String childPlacementId;

    public MaxInterstitialAdapter(Context ctx, AdS2SAdapterConfig adzConfig, AdAdapterListener adapterListener, AdAdapterCallbackS2S callback) {
        super(ctx, adzConfig, adapterListener, callback);
    }


    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public int getMediationType() {
        return 3;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (interstitialAd != null) {
            // The listener is cleared before the ad object is destroyed and dropped; loadAd then
            // builds a new object.
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /**
     * When ecpm is below adPlatConfig.price and the network name matches the literal, ignoring
     * case, ecpm is raised to that price and true is returned. For example, an ecpm of 0.001 with
     * a price of 0.002 sets ecpm to 0.002. Any other network leaves ecpm unchanged.
     */
    private boolean isErrorMetaPrice(String adNetWorkName) {
        if (ecpm < adPlatConfig.price && "Facebook".equalsIgnoreCase(adNetWorkName)) {
            ecpm = adPlatConfig.price;
            return true;
        }
        return false;
    }

    /**
     * Reports a bid request for each bidding child platform.
     */
    public void reportChildBidRequest() {
        List<VirIds> admobPlatVirIds = adPlatConfig.admobPlatVirIds;
        if (admobPlatVirIds == null || admobPlatVirIds.isEmpty()) {
            return;
        }
        // Only entries with bidding flag 1 are reported, each with sub-type 3 and this adapter's
        // platId as parent; a null or empty list reports nothing.
        for (VirIds virId : admobPlatVirIds) {
            if (virId.getBidding() == 1) {
                reportBidPriceRequest(virId.getPlatformId(), virId.getAdzPlat(), virId.getVirId(), 3, adPlatConfig.platId);
            }
        }
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    /**
     * Only the two MAX network names turn data reporting on and call reportRequestAd. The exchange
     * also tags the report with platform 805, sub-platform 3 and this platId as parent. Any other
     * network turns reporting off.
     */
    private void setWFPlatformId(String adNetWorkName) {
        switch (adNetWorkName) {
            case NETWORKNAME_EXCHANGE:
                canReportData = true;
                extraReportParameter.put("platformId", 805);
                extraReportParameter.put("isSubPlat",3);
                extraReportParameter.put("pPlatId",adPlatConfig.platId);
                reportRequestAd();
                break;
            case NETWORKNAME:
                canReportData = true;
                reportRequestAd();
                break;
            default:
                canReportData = false;
                break;
        }
    }

    @Override
    public boolean startRequestAd() {
        // Clearing the map keeps the previous load's exchange tags out of this request's reports.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }

        // Only the first comma-separated entry is used, as the ad unit id.
        String[] id = adPlatConfig.adIdVals.split(",");
        if (id.length < 1) {
            return false;
        }
        String pid = id[0];


        log("广告开始 pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        setCreativeId("");

        // If the holder does not allow init at request time, the request is refused before any SDK
        // call.
        if (!AppLovinSdkHolder.getInstance().InitAtRequest()) {
            return false;
        }

        // Reset so that getAdNetworkName returns an empty string until a new load sets it.
        adNetWorkName = "";
        AppLovinSdkHolder.getInstance().getApplovinSdk(ctx).setMediationProvider("max");
        // Loading starts only from the init success callback, and only if the Activity is still
        // usable then. Init failure is reported as a request failure, while this method has
        // already returned true.
        AppLovinSdkHolder.getInstance().initSDK(ctx, "", new SdkInitListener() {
            @Override
            public void onInitSucceed(Object o) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                log("onInitSucceed");
                loadAd(pid);
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("onInitFail");
            }
        });

        return true;
    }

    private void loadAd(String newPid) {
        // A new ad object is built only when none exists or the unit id changed; otherwise the
        // existing one is reused, and the listeners set below replace the earlier ones.
        if (interstitialAd == null || !newPid.equals(mPid)) {
            interstitialAd = new MaxInterstitialAd(newPid, (Activity) ctx);
            AmazonBannerHelper.getInstance().addMaxAmazonInterstitial(ctx, adzConfig, interstitialAd);
        }
        mPid = newPid;
        // Reset so that getSDKPrice returns 0 until this load succeeds.
        ecpm = 0;
        interstitialAd.setListener(new MaxAdListener() {

            @Override
            public void onAdLoaded(MaxAd ad) {
                log(" onAdLoaded");
                // Handling is posted 200 ms later on the main thread; a timeout or a finished
                // Activity in that window drops the result.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }
                        String adName = "";
                        if (ad.getNetworkName() != null) {
                            adName = ad.getNetworkName();
                        }
                        log(" Inter Loaded name : " + adName + " pid " + ad.getNetworkPlacement());
                        // The child placement comes from the network name and its placement, and
                        // mVirIds comes from that child placement and mPid.
                        childPlacementId = BiddingPidResolver.getInstance().getMaxBiddingReportPid(adName, ad.getNetworkPlacement(), adzConfig, mPid);
                        mVirIds = BiddingPidResolver.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);

                        ecpm = ad.getRevenue();
                        // Because of short-circuit evaluation, isErrorMetaPrice runs first and may
                        // raise ecpm before the ecpm <= 0 test. The filled-value event and
                        // adNetWorkName are set only when either condition holds.
                        if (isErrorMetaPrice(adName) || ecpm <= 0) {
                            reportFilledValueEvent(adName, childPlacementId, ad.getRevenue());
                            adNetWorkName = adName;
                        }
                        // Decides whether this load counts for request reporting before success is
                        // signalled through the timeout-aware notifier.
                        setWFPlatformId(adName);
                        notifyWFRequestAdSuccessWithTimeOut();
                    }
                }, 200);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                log(" onAdLoadFailed : " + error.getMessage());
                // A failure after a timeout or after the Activity finishes is ignored; otherwise
                // the request is reported before the failure.
                if (!isTimeOut && ctx != null && !((Activity) ctx).isFinishing()) {

                    reportRequestAd();
                    notifyRequestAdFail(error.getMessage());
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                log(" onAdHidden ");
                notifyCloseAd();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                log(" onAdDisplayed ");
                notifyShowAd();

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                log(" onAdClicked ");
                notifyClickAd();

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                log(" onAdDisplayFailed :" + error.getMessage());
                notifyShowAdError(error.getCode(), error.getMessage());
            }
        });
        // The creative ID arrives here and is stored; reportMaxValue reads it later.
        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
                log("creativeId:" + s);
                setCreativeId(s);
            }
        });

        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {

                log("onAdRevenuePaid " + ad);
                if (ad != null) {
                    double realPrice = ad.getRevenue();
                    log("onAdRevenuePaid  singleShowPrice：" + realPrice);
                    double singleShowPrice = ad.getRevenue();
                    // Only a non-bidding adapter saves the shown price to the user value group.
                    if (!isBidding()) {
                        saveUserValueGroupPrice(singleShowPrice);
                    }
                    //直接广告源的收益记录
                    AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
                    String netWorkName = ad.getNetworkName();
                    // Primary means the revenue came from AppLovin itself or its exchange rather
                    // than from a mediated network.
                    boolean isPrimaryPlatform = TextUtils.equals(netWorkName, NETWORKNAME) || TextUtils.equals(netWorkName, NETWORKNAME_EXCHANGE);

                    // isFilter comes from the per-network price filter map; it gates the price
                    // reports below and is also passed to the revenue report.
                    boolean isFilter = AdsUtils.canReportPurchase(ad.getRevenue(), AdsUtils.getAdzPlatByName(netWorkName), adzConfig.priceFilterMap);
                    //记录实际网络ID
                    String pid = ReportHelper.getReportPid(ad, adzConfig, isBidding());

                    // Revenue is multiplied by 1,000,000 before formatting; for example, 0.0025
                    // gives 2500.
                    if (isFilter && ad.getRevenue() > 0) {
                        String finalOnlinePrice = AdStringHelper.formatDecimal(ad.getRevenue() * 1000000);
                        //大盘
                        if (isPrimaryPlatform) {
                            reportAdvPrice(finalOnlinePrice, 1);
                        } else {
                            PriceReporter.getInstance().reportPrice(pid, finalOnlinePrice, mPid);
                        }

                        reportUnionAdvPrice(finalOnlinePrice);
                    }


                    // The last argument is 1 when isIntToVideo holds and -1 otherwise.
                    AdRevenueReporter.AdsRevenueBean revenueBean = new AdRevenueReporter.AdsRevenueBean(ad.getRevenue(),
                            adPlatConfig.platId,
                            getNewEventAdzCode(),
                            netWorkName,
                            isIntToVideo() ? 1 : -1);
                    revenueBean.setPrecisionTypeStr(ad.getRevenuePrecision());
                    reportMaxValue(revenueBean, isPrimaryPlatform, pid, isFilter);


                }
            }
        });

        // Request time and union request reporting are recorded as soon as loading starts, not
        // when it completes.
        interstitialAd.loadAd();
        //开始上报请求
        setRotaRequestTime();
        reportUnionRequest();
    }

    private void reportMaxValue(AdRevenueReporter.AdsRevenueBean revenueBean, final boolean isPrimaryPlatform, final String pid, final boolean isFilter) {
        // creativeId is read when the runnable runs two seconds later, so a creative ID set by the
        // review listener during that delay is included.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                revenueBean.setCreativeIdPrimary(creativeId);
                if (isPrimaryPlatform) {
                    revenueBean.setCreativeId(creativeId);
                } else {
                    // Mediated networks use the creative ID that PriceReporter holds for pid; this
                    // local variable shadows the field.
                    String creativeId = PriceReporter.getInstance().getCreativeId(pid);
                    revenueBean.setCreativeId(creativeId);
                }

                AdRevenueReporter.getInstance().reportMaxAppPurchase(revenueBean, isFilter);
            }
        }, 2000L);
    }

    private void log(String msg) {
        DebugLogger.LogDByDebug(adPlatConfig.platId + "------Max Interstitial " + msg);
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // Bidding prices are saved under the child placement before the show is posted, whether or
        // not the ad is ready.
        PriceReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            public void run() {
                // Readiness is checked again on the UI thread; an ad that is not ready is not
                // shown, and nothing is reported.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null && interstitialAd.isReady()) {
            log(" isInterstitialReady true : ");
            return true;
        }

        return false;
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public double getSDKPrice() {
        return ecpm;
    }
}
