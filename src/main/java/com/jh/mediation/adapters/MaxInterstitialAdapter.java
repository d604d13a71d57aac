/*
 * Wraps an AppLovin MAX interstitial for the mediation layer. startRequestAd reads the ad unit id
 * from the config, creates the ad once, attaches load, show and revenue listeners, and starts a
 * load. On load, the network that filled decides whether the request is reported and under which
 * plat id, and the revenue listener forwards revenue and, for some precisions, an eCPM price.
 * startShowAd and isLoaded use the same ad object, and onFinishClearCache drops it so the next
 * request creates a new one. ctx must be an Activity, since it is cast to one.
 */
package com.jh.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.ads.MaxReportManager;
import com.jh.config.AdPlatConfig;
import com.jh.config.AdzConfig;
import com.jh.core.AdapterDataConfig;
import com.jh.utils.DebugLogUtil;
import com.weltaria.common.utils.NumberUtils;

public class MaxInterstitialAdapter extends BaseInterstitialAdapter {
    private MaxInterstitialAd interstitialAd;
    public static final int ADPLAT_ID = 760;
    public static final int ADPLAT_ID2 = 805;
    /**
     * Static, so it is shared by every instance. The plat id of the first adapter that requests is
     * kept for all later ones and is used in log tags and when restoring adPlatConfig.platId.
     */
    private static int platId = 0;
    /**
     * Network name of the last filled ad. It drives the reporting choice in onAdLoaded and the
     * price path in the revenue listener.
     */
    private String mIntersLoadName = "";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";
    private static final String NETWORKNAME = "AppLovin";

    private String mPid;

    public MaxInterstitialAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdapterDataConfig adapterDataConfig) {
        super(ctx, adzConfig, adPlatConfig, adapterDataConfig);
    }

    @Override
    public boolean startRequestAd() {

        // Only the first comma-separated value is used as the MAX ad unit id, so "abc,def" gives
        // "abc". An empty value is rejected by the isEmpty check below.
        String[] idVals = adPlatConfig.adIdVals.split(",");
        if (idVals.length < 1) {
            return false;
        }
        String pid = idVals[0];
        this.mPid = pid;
        if (platId == 0) {
            platId = adPlatConfig.platId;
        }
        log("广告开始 pid : " + pid);
        log("广告开始 platId : " + platId);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // The ad object is reused across requests while it exists, and only its listeners are
        // replaced on each call.
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(pid, (Activity) ctx);
        }

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                log(" onAdLoaded");
                // When MAX gives no network name, the name from the previous load, or "" before
                // any, is kept.
                if (ad.getNetworkName() != null) {
                    mIntersLoadName = ad.getNetworkName();
                }
                log(" Inter Loaded name : " + mIntersLoadName);
                // An AppLovin fill is reported under the stored platId and an exchange fill under
                // ADPLAT_ID2. Any other network turns canReportData off and sends no request
                // reports. Every case still notifies success.
                switch (mIntersLoadName) {
                    case NETWORKNAME:
                        canReportData = true;
                        adPlatConfig.platId = platId;
                        reportRequestAd();
                        reportRequest();
                        break;
                    case NETWORKNAME_EXCHANGE:
                        canReportData = true;
                        // This rewrites the shared config's plat id. The AppLovin case and load
                        // failure set it back to platId.
                        adPlatConfig.platId = ADPLAT_ID2;
                        reportRequestAd();
                        reportRequest();
                        break;
                    default:
                        canReportData = false;
                        break;
                }
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                log(" onAdDisplayed ");
                notifyShowAd();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                log(" onAdHidden ");
                notifyCloseAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                log(" onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                log(" onAdLoadFailed : " + error.getMessage());
                // Restores the plat id in case an earlier exchange fill changed it, so the failed
                // request is reported under the adapter's own id.
                adPlatConfig.platId = platId;
                reportRequestAd();
                notifyRequestAdFail(error.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                log(" onAdDisplayFailed :" + error.getMessage());
            }
        });
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {

                // Revenue is reported only when it is positive, and always under ADPLAT_ID,
                // whatever plat id the fill was reported under.
                if (ad != null && ad.getRevenue() > 0) {
                    RevenueReportManager.getInstance().reportMaxAppPurchase(ad.getRevenue(), MaxInterstitialAdapter.ADPLAT_ID, adzConfig.adzCode,mIntersLoadName, ad.getRevenuePrecision());
                    String revenuePrecision = ad.getRevenuePrecision();
                    String ecpm = NumberUtils.doubleToString(ad.getRevenue());
                    // A price is sent only for exact revenue, or for estimated revenue from
                    // Facebook. AppLovin's own fills go through reportPrice with index 1, and
                    // others go to MaxReportManager keyed by the network placement.
                    if (revenuePrecision.equals("exact") ||
                            (revenuePrecision.equals("estimated") && "Facebook".equals(ad.getNetworkName()))) {
                        if (TextUtils.equals(mIntersLoadName, NETWORKNAME)) {
                            reportPrice(ecpm, 1);
                        } else {
                            String pid = getReportPid(ad,1);
                            MaxReportManager.getInstance().reportPrice(pid, ecpm);
                        }
                    }
                }


            }
        });
        interstitialAd.loadAd();

        return true;
    }
    /**
     * For Chartboost, IronSource, Verve or hybid (any case) with a non-empty placement, the index
     * is appended, so "p123" with index 1 gives "p1231". Otherwise the placement is returned
     * unchanged, which may be null or empty.
     */
    private String getReportPid(MaxAd ad,int index){
        String networkName = ad.getNetworkName();
        String networkPlacement = ad.getNetworkPlacement();
        if (("Chartboost".equals(networkName) || "IronSource".equals(networkName) || "Verve".equals(networkName)) || "hybid".equalsIgnoreCase(networkName)){
            if(!TextUtils.isEmpty(networkPlacement)){
                return  networkPlacement + index;
            }
        }

        return networkPlacement;
    }
    @Override
    public void startShowAd() {

        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Readiness is checked on the UI thread right before showing. An ad that is not
                // ready is skipped silently, with no notification to the base class.
                if (interstitialAd == null || !interstitialAd.isReady()) {
                    return;
                }
                interstitialAd.showAd();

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
    public void onShowDelay() {
        log(" onShowDelay");
    }

    @Override
    public void onFinishClearCache() {
        log( "onFinishClearCache");
        // Removing the listener keeps callbacks of the dropped ad from reaching this adapter, and
        // destroy releases the ad. The next request builds a new ad object.
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }


    @Override
    public void requestTimeOut() {
        log( " requestTimeOut");
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void log(String msg) {
        // The tag uses the static platId, so it shows 0 until the first request stores a plat id.
        String tag = platId + "------Max Interstitial ";
        DebugLogUtil.LogDByDebug(tag + msg);
    }
}
