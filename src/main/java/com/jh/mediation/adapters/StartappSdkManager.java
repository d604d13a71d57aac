/*
 * Keeps StartApp SDK setup in one lazily created, process-wide instance. init starts the SDK with
 * the app id and sets test ads. It turns off splash and automatic interstitials, marks the manager
 * initialized, and then applies GDPR consent when GDPRHelper places the user in the EEA or an
 * unknown region. initIfNecessary runs init only while the flag is unset, and the consent and CCPA
 * setters do nothing until it is set.
 */
package com.jh.mediation.adapters;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.ads.consent.GDPRHelper;
import com.jh.utils.DebugLogUtil;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

public class StartappSdkManager {

    /**
     * volatile together with the double check in getInstance, so one instance is created and other
     * threads see it fully built.
     */
    private volatile static StartappSdkManager instance;

    private boolean isTestMode = false;
    /**
     * Set at the end of SDK setup and never cleared. It guards initIfNecessary and both privacy
     * setters.
     */
    private boolean isInitialized = false;

    private StartappSdkManager() {
    }

    public static StartappSdkManager getInstance() {
        if (instance == null) {
            synchronized (StartappSdkManager.class) {
                if (instance == null) {
                    instance = new StartappSdkManager();
                }
            }
        }

        return instance;
    }

    public void setTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void initIfNecessary(Context context, String appId, boolean isTestMode) {
        // Once initialized, later calls with another app id or test flag have no effect.
        if (!isInitialized) {
            init(context, appId, isTestMode);
        }
    }

    /**
     * @param isTestMode 是否开启测试模式
     */
    public void init(Context context, String appId, boolean isTestMode) {
        this.isTestMode = isTestMode;

        // Init
        StartAppSDK.init(context, appId, false);
        StartAppSDK.setTestAdsEnabled(isTestMode);

        // Disable Splash
        StartAppAd.disableSplash();

        // Disable AutoInterstitials
        StartAppAd.disableAutoInterstitial();
        // Set before the GDPR step because setUserConsent returns early while this is false.
        // Setting it later would drop the consent.
        isInitialized = true;

        // GDPR
        boolean gdprRequestLoaction = GDPRHelper.getInstance().isRequestLocationInEeaOrUnknown(context);
        boolean allowShowPersonalAds = GDPRHelper.getInstance().isAllowShowPersonalAds(context);
        DebugLogUtil.LogDByDebug("start app  初始化 GDPR是否位于欧盟：" + gdprRequestLoaction+ " GDPR是否同意个性化广告：" + allowShowPersonalAds );
        if(gdprRequestLoaction){
            setUserConsent(context,allowShowPersonalAds);
        }
    }

    public void setUserConsent(Context context, boolean userConsent) {
        if (!isInitialized){
            return;
        }

        // Consent is recorded with the current time as its timestamp.
        StartAppSDK.setUserConsent(context,
                "pas",
                System.currentTimeMillis(),
                userConsent);
    }

    public void setCCPA(Context context, @NonNull CCPAResult result) {
        if (!isInitialized){
            return;
        }

        // Writes the chosen constant's string into the SDK's extras preferences under
        // IABUSPrivacy_String. apply saves it asynchronously.
        StartAppSDK.getExtras(context).edit().putString("IABUSPrivacy_String", result.value)
                .apply();
    }

    /**
     * Each constant carries the string that setCCPA writes. Its private field is readable there
     * because the enum is nested in this class.
     */
    public enum CCPAResult {
        CCPA_NOT_APPLY("1---"),
        CCPA_ACCEPT("1YNN"),
        CCPA_REFUSE("1YYN");

        private final String value;

        CCPAResult(String value) {
            this.value = value;
        }
    }

}
