/*
 * Holds one process-wide InMobi setup. The first getInstance call builds the instance, which reads
 * the GDPR state from GDPRHelper, builds a consent JSON object, passes it with the account id to
 * InMobiSdk.init, and then marks itself initialized. Two static helpers return the default
 * display's full width and height in pixels, read through a reflective call to
 * Display.getRealMetrics.
 */
package com.jh.mediation.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.ads.consent.GDPRHelper;
import com.inmobi.sdk.InMobiSdk;
import com.jh.utils.DebugLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class InmobiSdkManager {
    /**
     * Created lazily by getInstance, and the same instance is returned to every caller after that.
     */
    private static InmobiSdkManager inmobiSdkManager;
    private boolean init=false;
    private InmobiSdkManager(Context context,String id){
        inmobiSDKInit(context,id);
        // Set only after InMobiSdk.init has returned, so isInit is true for any instance that was
        // built.
        init = true;
    }
    /**
     * Only the first call's context and id reach the SDK. Later calls return the existing instance
     * and ignore their arguments.
     */
    public static InmobiSdkManager getInstance(Context context,String id){
        if(inmobiSdkManager==null){
            inmobiSdkManager= new  InmobiSdkManager(context,id);
        }
        return inmobiSdkManager;
    }


    private void inmobiSDKInit(Context context, String accountID) {
        boolean gdprRequestLoaction = GDPRHelper.getInstance().isRequestLocationInEeaOrUnknown(context);
        boolean allowShowPersonalAds = GDPRHelper.getInstance().isAllowShowPersonalAds(context);
        DebugLogUtil.LogDByDebug("Inmobi Adapter 初始化 GDPR是否位于欧盟：" + gdprRequestLoaction+
                " GDPR是否同意个性化广告：" + allowShowPersonalAds );
        JSONObject consentObject = new JSONObject();
        // Outside the EEA (and not unknown), the consent object stays empty and InMobi receives
        // {}. Inside, with consent given, it receives gdpr_consent_available true and gdpr "1".
        if(gdprRequestLoaction){  //GDPR
            try {
                consentObject.put("gdpr_consent_available", allowShowPersonalAds);
                consentObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        InMobiSdk.init(context, accountID,consentObject);

    }
    public boolean isInit(){
        return init;
    }

    public static int getDeviceSceenWidth(Context mContext) {
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // width starts as the value held by the unfilled DisplayMetrics. It is replaced only when
        // getRealMetrics runs without exception and fills displayMetrics in place.
        int width = displayMetrics.widthPixels;
        try {
            @SuppressWarnings("rawtypes")
            Class displays = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = displays.getMethod("getRealMetrics", new Class[] {DisplayMetrics.class});
            method.invoke(display, displayMetrics);
            width = displayMetrics.widthPixels;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return width;
    }

    public static int getDeviceSceenHeight(Context mContext) {
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Same flow as the width helper: the value from the freshly made DisplayMetrics is kept if
        // the reflective call throws.
        int height = displayMetrics.heightPixels;
        try {
            @SuppressWarnings("rawtypes")
            Class displays = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = displays.getMethod("getRealMetrics", new Class[] {DisplayMetrics.class});
            method.invoke(display, displayMetrics);
            height = displayMetrics.heightPixels;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return height;
    }

}
