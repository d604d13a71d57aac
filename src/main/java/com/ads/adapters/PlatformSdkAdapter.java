/*
 * Links the platform ids in PLAT_IDS to PlatformSdkManager: initAdsSdk starts its init with the
 * given key and no listener, and updatePrivacyStates forwards only after that manager reports it
 * is initialized.
 */
package com.ads.adapters;

import android.app.Application;

public class PlatformSdkAdapter extends BaseSdkAdapter {
    public static final int[] PLAT_IDS = {647};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String SDKAPPKEY) {

        PlatformSdkManager.getInstance().initSDK(application, SDKAPPKEY, null);
    }

    @Override
    public void updatePrivacyStates() {

        if (PlatformSdkManager.getInstance().isInit()) {
            PlatformSdkManager.getInstance().updatePrivacyStates();
        }
    }
}
