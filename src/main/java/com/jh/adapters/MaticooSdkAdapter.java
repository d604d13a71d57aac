/*
 * Handles SDK setup for platform ids 256 to 259 by passing the app id to MaticooSdkManager without
 * an init listener; the config entries hold the app key first and then the placement id.
 */
package com.jh.adapters;

import android.app.Application;

public class MaticooSdkAdapter extends BaseSdkAdapter {

    public final static int[] PLAT_IDS = new int[]{256, 257, 258, 259};

    public final static int CONFIG_LENGTH = 2;
    /**
     * 配置参数顺序：key ，pid
     */
    public static final int CONFIG_APP_KEY = 0;
    public static final int CONFIG_PLACEMENT_ID = 1;

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String appId) {
        MaticooSdkManager.getInstance().initSDK(application, appId, null);
    }
}
