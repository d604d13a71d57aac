/*
 * Loads and shows an AppLovin MAX banner inside the base banner container, and turns MAX load,
 * display, click and revenue callbacks into the base class's notify and report calls.
 * startRequestAd creates one MaxAdView on first use, sets its review, ad and revenue listeners,
 * then calls loadAd; later calls reuse that view. On load, the winning network name decides the
 * price, the reporting platform, and whether the banner is shown now (auto refresh on) or only
 * reported as ready (auto refresh paused). Showing sets needReportMaxUnionRequest so the next
 * refresh load reports a union request. Revenue is reported two seconds after MAX pays it, but
 * ZMaticoo revenue waits for the display callback.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import config.AdAdapterListener;
import config.AdzConfig;
import gson.config.bean.local.VirIds;
import helper.AdRevenueReporter;
import helper.AdsUtils;
import helper.BiddingPidResolver;
import helper.LogUtil;
import listener.AdCallback;
import report.PriceReporter;
import utils.DimensionUtil;
import utils.PriceFormatter;

import java.util.HashMap;
import java.util.List;

/**
 * AppLovin MAX Banner广告实现类
 */
public class AppLovinBannerAdapter extends BaseBannerAdapter {
    public final static int ADPLAT_ID = 760;
    private MaxAdView bannerAdView;
    /**
     * Revenue of the last loaded ad as given by MAX; getSDKPrice returns it, and isErrorMetaPrice
     * may raise it to the configured price.
     */
    private double ecpm = 0.0;
    /**
     * Pixel height of the adaptive banner, computed once when the view is created and reused for
     * the layout params on every show.
     */
    private int mBannerHeight;
    private String mPid;
    private String mBannerLoadName = "";
    private String adNetWorkName = "";//广告的来源平台
    /**
     * Ad from the last revenue callback, kept so reportJhAdvPrice can report ZMaticoo revenue once
     * the display callback arrives.
     */
    private MaxAd maxRevenueAd = null;
    private String childPlacementId;//聚合二级渠道的pid
    private final String ZMaticooNetWorkName = "ZMaticoo";
    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";
    private volatile boolean needReportMaxUnionRequest = false;//下次加载回调时需补报聚合请求
    /**
     * Cleared and refilled on each fill by setWFPlatformId; getExtraReportParameter hands out this
     * live map itself, not a copy.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<String, Object>();

    public AppLovinBannerAdapter(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdAdapterListener adapterListener, AdCallback callback) {
        super(viewGroup, context, adzConfig, adapterListener, callback);
    }

    /**
     * A Facebook fill priced below the reference price counts as an error price. The reference is
     * floorPrice when bidding and the configured price otherwise. For example, when bidding with
     * floorPrice 0.5 and a Facebook revenue of 0.2, ecpm becomes 0.5 and true is returned. Any
     * other network, or a revenue of 0.5 or more, leaves ecpm unchanged and returns false.
     */
    private boolean isErrorMetaPrice() {
        double realPrice;
        if (isBidding()) {
            realPrice = floorPrice;
        } else {
            realPrice = adPlatConfig.price;
        }
        if (ecpm < realPrice && "Facebook".equalsIgnoreCase(mBannerLoadName)) {
            ecpm = realPrice;
            return true;
        } else {
            return false;
        }
    }

    private void log(String msg) {
        String TAG = adPlatConfig.platId + "------Max Banner ";
        LogUtil.LogDByDebug(TAG + msg);
    }

    /**
     * 请求广告，返回是否已发起请求
     *
     * @return true or false
     */
    @Override
    public boolean startRequestAd() {
        // The first comma-separated entry of adIdVals is the MAX ad unit id; an empty first entry
        // is rejected by the isEmpty check below.
        String[] params = adPlatConfig.adIdVals.split(",");
        if (params.length < 1) {
            return false;
        }
        mPid = params[0];
        log("广告开始 pid : " + mPid);

        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        // ctx is cast to Activity here and when building the view, so a finishing Activity ends
        // the request before any SDK work.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        //SDK未初始化时先初始化，本次不请求
        if(!AppLovinSdkHolder.getInstance().isInit()){
            log(" no init no request ");
            AppLovinSdkHolder.getInstance().getApplovinSdk(ctx).setMediationProvider("max");//初始化之前，设置中介提供方
            AppLovinSdkHolder.getInstance().initSDK(ctx,"",null);
            // Returning false reports this attempt as not started; a call made after
            // initialization completes goes on to load.
            return false;
        }

        // The view and its listeners are built only once per adapter; later requests reuse it and
        // only report and reload.
        if (bannerAdView == null) {
            bannerAdView = new MaxAdView(mPid, (Activity) ctx);
            bannerAdView.setAdReviewListener(new MaxAdReviewListener() {
                                                 @Override
                                                 public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
                                                     log("creativeId:"+ s);
                                                     // Kept so reportAdsRevenue can attach the creative
                                                     // id to the revenue record.
                                                     setCreativeId(s);
                                                 }
                                             });

            bannerAdView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    log(" Banner onAdLoaded : ");
                    // This flag is set after a banner is shown, so a load started by MAX auto
                    // refresh still reports its union request; the first load reports it in
                    // startRequestAd instead.
                    if (needReportMaxUnionRequest){
                        reportMaxUnionRequest();
                    }
                    if(ad.getNetworkName()!=null) mBannerLoadName = ad.getNetworkName();
                    log(" Banner Loaded name : " + mBannerLoadName + " pid " + ad.getNetworkPlacement());
                    // Reporting placement id of the winning network; startShowAd saves the bidding
                    // price under this id.
                    childPlacementId = BiddingPidResolver.getInstance().getMaxBiddingReportPid(mBannerLoadName, ad.getNetworkPlacement(), adzConfig, mPid);
                    ecpm = ad.getRevenue();
                    // A Facebook fill below the reference price, or a fill with no positive
                    // revenue, reports the filled value and records the network name; other
                    // positive revenues do neither.
                    if (isErrorMetaPrice()) {
                        reportFilledValueEvent(mBannerLoadName, childPlacementId, ad.getRevenue());
                        adNetWorkName = mBannerLoadName;
                    } else if(ecpm > 0){

                    }else{
                        reportFilledValueEvent(mBannerLoadName, childPlacementId, ad.getRevenue());
                        adNetWorkName = mBannerLoadName;
                    }

                    //这儿设置正确的platformId
                    setWFPlatformId(mBannerLoadName);

                    // With auto refresh paused, the load is only reported as a success and refresh
                    // is stopped again, which gives one banner per request; otherwise the banner
                    // is shown at once.
                    if (isStopBannerAutoRefresh()) {
                        //如果是自动刷新暂停，则刷新一次停一次
                        setStopBannerAutoRefresh(true);
                        resetReuseBannerBaseParameter();
                        notifyRequestAdSuccess();
                    } else {
                        //刷新成功，自动刷新开启
                        notifyAutoRefreshRequestAdSuccess();
                        setAutoRefreshShow(true);
                        startShowAd();
                    }
                }

                @Override
                public void onAdLoadFailed(final String unitId, MaxError error) {
                    log(" Banner onAdLoadFailed code: " + error.getCode() + " msg: " + error.getMessage());
                    //暂存附加上报参数，按默认方式上报请求失败后再恢复
                    HashMap<String, Object> map = new HashMap<>(getExtraReportParameter());
                    boolean bakReportData = canReportData;
                    if (!map.isEmpty()){
                        // When the copy is non-empty, the failure is reported with reporting on
                        // and no extra parameters; both the flag and the parameters are put back
                        // after notifyRequestAdFail.
                        canReportData = true;
                        extraReportParameter.clear();
                    }
                    if (needReportMaxUnionRequest){
                        reportMaxUnionRequest();
                    }
                    reportRequestAd();
                    notifyRequestAdFail(error.getCode() + "");

                    if (!map.isEmpty()){
                        canReportData =  bakReportData;
                        extraReportParameter.putAll(map);
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    log(" Banner onAdClicked : ");
                    notifyClickAd();
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    log(" Banner onAdDisplayed : ");
                    // Marks the ad as displayed so reportAdsRevenue treats its revenue as valid
                    // and a pending ZMaticoo revenue can be reported now.
                    setSdkShowCallback(true);
                    reportJhAdvPrice();
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    log(" Banner onAdHidden : ");
                    notifyCloseAd();
                }

                @Override
                public void onAdExpanded(MaxAd ad) {
                    log(" Banner onAdExpanded : ");
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                    log(" Banner onAdCollapsed : ");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    log(" Banner onAdDisplayFailed : ");
                    notifyShowAdError(error.getCode(), error.getMessage());
                }
            });

            bannerAdView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(@NonNull final MaxAd maxAd) {
                    log("onAdRevenuePaid "+ maxAd);
                    // The work runs two seconds later on mHandler; by then isSdkShowCallback tells
                    // whether the display callback has come, which decides the ZMaticoo path and
                    // whether the revenue is valid.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSdkRevenueCallback(true);
                            maxRevenueAd = maxAd;
                            if (maxAd!=null){
                                // Non-ZMaticoo revenue is reported here even without a display;
                                // ZMaticoo revenue without a display stays in maxRevenueAd until
                                // reportJhAdvPrice runs from onAdDisplayed.
                                if (!TextUtils.equals(maxAd.getNetworkName(), ZMaticooNetWorkName)){
                                    log("缓存平台非Zmaticoo 直接上报价格新事件");
                                    reportAdsRevenue(maxAd);
                                } else if (isSdkShowCallback()) {
                                    //ZMaticoo需等展示回调后再上报
                                    reportJhAdvPrice();
                                }
                            }
                        }
                    },2000L);
                }
            });

            int adHeight;
            // Portrait uses the adaptive height for the Activity's width; landscape uses the
            // height for a 360 dp wide banner, which matches the 360 dp width set in
            // showBannerView. The dp height is then converted to pixels once.
            if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                adHeight = MaxAdFormat.BANNER.getAdaptiveSize((Activity) ctx).getHeight();
            } else {
                adHeight = MaxAdFormat.BANNER.getAdaptiveSize(360, ctx).getHeight();
            }
            mBannerHeight = AppLovinSdkUtils.dpToPx(ctx, adHeight);
            bannerAdView.setExtraParameter("adaptive_banner", "true");//设置自适应横幅广告
            AmazonBannerHelper.getInstance().addMaxAmazonBanner(ctx, adzConfig, bannerAdView);
            // Reports the union request for this first load before it starts.
            reportMaxUnionRequest();
            if(bannerAdView == null){
                return false;
            }
            this.bannerAdView.loadAd();
        } else {
            // A reused view reports its request here; because needReportMaxUnionRequest is
            // cleared, the load callback does not report it again.
            reportMaxUnionRequest();
            bannerAdView.loadAd();
        }

        return true;
    }

    /**
     * Clears the pending flag before reporting, so a load is not reported by both startRequestAd
     * and its load callback.
     */
    private void reportMaxUnionRequest(){
        needReportMaxUnionRequest = false;
        reportUnionRequest();
        setRotaRequestTime();
    }

    /**
     * wfName is never null: mBannerLoadName starts as "" and is only replaced by a non-null
     * network name. AppLovin fills report under this platform. Exchange fills report as platform
     * 805 with this platform as parent. Any other network turns reporting off. The exchange
     * parameters of an earlier fill are dropped first.
     */
    private void setWFPlatformId(String wfName){
        extraReportParameter.clear();
        switch (wfName){
            case AppLovinBannerAdapter.NETWORKNAME:
                canReportData = true;
                reportRequestAd();//上报
                break;
            case NETWORKNAME_EXCHANGE:
                canReportData = true;
                extraReportParameter.put("platformId",805);
                extraReportParameter.put("isSubPlat",3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                reportRequestAd();
                break;
            default:
                canReportData = false;//不能上报
                break;
        }
    }

    @Override
    public double getSDKPrice() {
        return ecpm;
    }

    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    /**
     * Sends one MAX revenue event. It passes the revenue to AdsManager, sends the price report
     * when the filters allow it, then always sends the purchase record, marked invalid if no
     * display came. The revenue flag is cleared first so reportJhAdvPrice cannot report the same
     * ad twice, and the display flag is cleared last for the next ad.
     */
    private void reportAdsRevenue(MaxAd ad) {
        setSdkRevenueCallback(false);
        //广告价格的回调
        AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());//设置Ecpm，填写广告展示收益
        boolean canReportRevenue = AdsUtils.canReportPurchase(ad.getRevenue(), AdsUtils.getAdzPlatByName(ad.getNetworkName()), adzConfig.priceFilterMap);
        // Set to 1 for AppLovin or its exchange, whose price goes through reportAdvPrice; other
        // networks go through PriceReporter under their resolved pid.
        int postMaxEvent  = (TextUtils.equals(ad.getNetworkName(), NETWORKNAME) || TextUtils.equals(ad.getNetworkName(), NETWORKNAME_EXCHANGE))? 1:0;
        String pid = ReportHelper.getReportPid(ad,adzConfig,isBidding());
        // Both clauses need an allowed positive revenue. The first accepts any displayed ad and
        // the second a non-ZMaticoo ad without a display, so only an undisplayed ZMaticoo ad is
        // skipped.
        if (canReportRevenue && ad.getRevenue() >0 && isSdkShowCallback() || (canReportRevenue && ad.getRevenue() >0 && !TextUtils.equals(ZMaticooNetWorkName, ad.getNetworkName()) && !isSdkShowCallback())){
            // For example, a revenue of 0.0025 becomes 2500 before formatting.
            String revenue = PriceFormatter.formatPrice(ad.getRevenue() * 1000000); // 单位转为百万分之一
            if (postMaxEvent ==1){
                // applovin、applovin_exchange单独上报
                reportAdvPrice(revenue,1);
            }else{
                PriceReporter.getInstance().reportPrice(pid,revenue, mPid);
            }
            reportUnionAdvPrice(revenue);
        }
        AdRevenueReporter.AdsRevenueBean revenueBean = new AdRevenueReporter.AdsRevenueBean(ad.getRevenue(), adPlatConfig.platId, adzConfig.adzCode, ad.getNetworkName());
        revenueBean.setInvalidRevenue(!isSdkShowCallback()); // 显示回调是false，说明广告没展示，所以收益无效
        revenueBean.setPrecisionTypeStr(ad.getRevenuePrecision());
        revenueBean.setCreativeIdPrimary(creativeId);
        if (postMaxEvent ==1){
            revenueBean.setCreativeId(creativeId);
        }else{
            // For other networks, the creative id is the one PriceReporter holds for the report
            // pid.
            revenueBean.setCreativeId(PriceReporter.getInstance().getCreativeId(pid));
        }

        AdRevenueReporter.getInstance().reportMaxAppPurchase(revenueBean,canReportRevenue);
        setSdkShowCallback(false);
    }

    /**
     * Sends a bid request report for each virtual id whose bidding value is 1, passing 3 and this
     * platform as parent; a null or empty list sends nothing.
     */
    public void reportChildBidRequest(){
        List<VirIds> admobPlatVirIds = adPlatConfig.admobPlatVirIds;
        if(!(admobPlatVirIds== null|| admobPlatVirIds.isEmpty())){
            for (VirIds virIds: admobPlatVirIds
                 ) {
                if (virIds.getBidding() == 1){
                    reportBidPriceRequest(virIds.getPlatformId(), virIds.getAdzPlat(), virIds.getVirId(), 3, adPlatConfig.platId);
                }
            }
        }
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        //保存这次请求的竞价价格
        PriceReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBannerView();
            }
        });

    }

    private void showBannerView() {
        LayoutParams adParams;
        // Portrait fills the width and landscape uses a fixed 360 dp width, both at the height
        // computed when the view was created and centered horizontally.
        if (ctx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            adParams = new LayoutParams(LayoutParams.MATCH_PARENT, mBannerHeight);
        } else {
            adParams = new LayoutParams(DimensionUtil.dip2px(ctx,360.0F), mBannerHeight);
        }
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        if ("Google Admob".equalsIgnoreCase(mBannerLoadName)||"Google Ad Manager".equalsIgnoreCase(mBannerLoadName)) {
            adParams.bottomMargin = AdsUtils.getAdmobBannerBottomMargin();//设置底部适配bottom margin
        }

        if (bannerAdView == null){
            return;
        }
        addAdView(bannerAdView, adParams);
        notifyShowAd();

        // Clearing the auto-refresh-show flag and setting needReportMaxUnionRequest makes the next
        // MAX refresh load report its union request from onAdLoaded.
        setAutoRefreshShow(false);
        needReportMaxUnionRequest = true;
        bannerAdView.setVisibility(View.VISIBLE);
        startAutoRefreshShow();
    }

    @Override
    public void startAutoRefreshShow() {
        // Both refresh methods do nothing before the view exists. They call the super setter
        // directly, so the setStopBannerAutoRefresh override cannot call stopAutoRefreshShow
        // again.
        if (bannerAdView != null) {
            super.setStopBannerAutoRefresh(false);
            bannerAdView.startAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefreshShow() {
        if (bannerAdView != null) {
            super.setStopBannerAutoRefresh(true);
            bannerAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            bannerAdView.stopAutoRefresh();
        }
    }

    @Override
    public void reportJhAdvPrice() {
        log("reportJhAdvPrice isSdkRevenueCallback " + isSdkRevenueCallback() + " isSdkShowCallback " + isSdkShowCallback() + " maxRevenueAd " + maxRevenueAd);
        // Reads the field once so a newer revenue callback cannot change which ad is checked
        // partway through.
        MaxAd bakMaxRevenueAd = maxRevenueAd;
        if (isSdkRevenueCallback() && bakMaxRevenueAd != null) {
            setSdkRevenueCallback(false);
            //只有ZMaticoo的收益在这儿上报，其他平台在收益回调中直接上报
            if (TextUtils.equals(bakMaxRevenueAd.getNetworkName(), ZMaticooNetWorkName)){
                reportAdsRevenue(bakMaxRevenueAd);
            }
        }
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public int getMediationType() {
        return 3;
    }

    @Override
    public boolean canShowOrCacheLoad() {
        return false;
    }

    @Override
    public void onFinishClearCache() {
    }

    @Override
    public void onPause() {
        // Pause and resume only toggle visibility and leave auto refresh as it is.
        log("onPause");
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        log("onResume");
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setStopBannerAutoRefresh(boolean noRefresh) {
        log(" setStopBannerAutoRefresh " + noRefresh + " bannerAdView " + bannerAdView);
        super.setStopBannerAutoRefresh(noRefresh);
        if (noRefresh) {
            stopAutoRefreshShow();
        }
    }

}
