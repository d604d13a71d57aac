/*
 * Keeps one process-wide manager that starts the InMobi SDK on the main thread and holds the
 * banner adapter currently in use. initPlatforSDK moves the call onto the main looper if needed,
 * and initInmobiSDK adds GDPR keys to the consent JSON for EEA users before passing it to
 * InMobiSdk.init. The init listener reports the result through the inherited OnInitSuccess or
 * OnInitFaile callbacks. consentObject is shared state: setConsetObject replaces it, and the
 * object held when init runs is the one sent.
 */
package com.ads.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class InmobiInitManager extends SdkManager {
    /**
     * Being volatile lets the double-checked locking in getInstance hand the constructed object to
     * other threads.
     */
    public static volatile InmobiInitManager instance;
    /**
     * Starts empty, so a non-EEA user is initialized with an empty consent object unless
     * setConsetObject has replaced it.
     */
    private JSONObject consentObject = new JSONObject();
    private volatile AdPlatformAdapter inmobiBannerLoadAdapter = null;


    private InmobiInitManager() {
        this.TAG = "InmobiInitManager ";
    }

    public static InmobiInitManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock keeps two threads that both saw null from each
            // building an instance.
            synchronized (InmobiInitManager.class) {
                if (instance == null) {
                    instance = new InmobiInitManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void updatePrivacyStates() {
        setChildDirected(DebugLogger.AgeRestrictionInfo.isAgeRestrictedUser());
    }

    private void initInmobiSDK(Context context) {
        boolean isEea = DebugLogger.ConsentInfo.getInstance().isLocationEea(context);
        boolean userProvideInfo = DebugLogger.ConsentInfo.getInstance().isAllowPersonalAds(context);
        // Only EEA users get GDPR keys; for example, an EEA user who refused personal ads sends
        // {"gdpr_consent_available":false,"gdpr":"1"}.
        if (isEea) {
            try {
                if (userProvideInfo) {
                    consentObject.put("gdpr_consent_available", true);
                } else {
                    consentObject.put("gdpr_consent_available", false);
                }
                consentObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Init runs whether or not consent keys were added; FIRSTID comes from SdkManager.
        InMobiSdk.init(context, FIRSTID, consentObject, new SdkInitializationListener() {
            @Override
            public void onInitializationComplete(@Nullable Error error) {
                if (error == null) {
                    OnInitSuccess("");
                } else {
                    // The message is stored in the inherited initErrorMsg field before the failure
                    // callback runs.
                    initErrorMsg = error.getMessage();
                    OnInitFaile(error);
                }
            }
        });
    }

    /**
     * Finishes the previous adapter before storing the new one, so at most one banner adapter is
     * held; passing null just finishes and clears the current one.
     */
    public void destroyLastAndSetCurrentAdapter(AdPlatformAdapter adAdapter) {
        DebugLogger.LogUtil.LogDByDebug("------Inmobi Banner inmobiBannerLoadAdapter " + inmobiBannerLoadAdapter);
        if (inmobiBannerLoadAdapter != null) {
            inmobiBannerLoadAdapter.finish();
            inmobiBannerLoadAdapter = null;
        }

        inmobiBannerLoadAdapter = adAdapter;
    }

    @Override
    public void initPlatforSDK(Context ctx) {
        // Off-main callers are posted to the main looper, so in that case init happens later and
        // this method returns first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initInmobiSDK(ctx);

        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initInmobiSDK(ctx);
                }
            });
        }
    }

    public void setChildDirected(boolean ageRestricted) {
        InMobiSdk.setIsAgeRestricted(ageRestricted);
    }

    public void setConsetObject(JSONObject consetObject) {
        this.consentObject = consetObject;
    }
}
