/*
 * Turns publisher settings into the Start.io ad preferences used by this AdMob adapter, along with
 * the app id, 3D-banner flag and interstitial mode that the adapter reads back. The settings come
 * from a Bundle built with Builder, an optional "appId,adTag" server parameter and AdMob's own
 * request data. Builder writes the keys that makeAdPreferences reads. Each constructor first calls
 * makeAdPreferences, which also fills appId, is3DBanner and adMode as side effects, and then adds
 * keywords and location where the request carries them.
 */
package com.startapp.mediation.admob;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.model.AdPreferences;

import java.util.Set;

/**
 * Extras for initiation of {@link StartAppAd}.
 */
public class Extras {

    /**
     * These keys are shared between Builder and makeAdPreferences, so a key renamed on only one
     * side stops that setting from being read.
     */
    private final static String IS_3D_BANNER = "is3DBanner";
    private final static String MUTE_VIDEO = "muteVideo";
    private final static String APP_ID = "startappAppId";
    private final static String AD_TAG = "adTag";
    private final static String INTERSTITIAL_MODE = "interstitialMode";
    private final static String MIN_CPM = "minCPM";
    private final static String NATIVE_IMAGE_SIZE = "nativeImageSize";
    private final static String NATIVE_SECONDARY_IMAGE_SIZE = "nativeSecondaryImageSize";

    @NonNull
    private final AdPreferences adPreferences;
    /**
     * Set only when the server parameter splits into exactly two parts; otherwise it stays null.
     */
    @Nullable
    private String appId;
    /**
     * False unless custom extras are present and hold true under IS_3D_BANNER, because
     * Bundle.getBoolean defaults to false.
     */
    private boolean is3DBanner;
    /**
     * Stays null unless the extras hold an interstitial mode that the switch in makeAdPreferences
     * maps.
     */
    @Nullable
    private StartAppAd.AdMode adMode;

    @NonNull
    AdPreferences getAdPreferences() {
        return adPreferences;
    }

    boolean is3DBanner() {
        return is3DBanner;
    }

    @Nullable
    StartAppAd.AdMode getAdMode() {
        return adMode;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    /**
     * A builder for {@link Bundle} extras.
     */
    public static class Builder {

        /**
         * toBundle returns this same Bundle, so setter calls made after toBundle still change the
         * Bundle already handed out.
         */
        @NonNull
        final Bundle extras;

        public Builder() {
            extras = new Bundle();
        }

        /**
         * Sets the ad tag passed to {@link AdPreferences#setAdTag(String)}.
         */
        @NonNull
        public Builder setAdTag(@NonNull String adTag) {
            extras.putString(AD_TAG, adTag);
            return this;
        }

        /**
         * Sets the startapp interstitial mode.
         * See {@link StartappAdapter.Mode}
         */
        @NonNull
        public Builder setInterstitialMode(@NonNull StartappAdapter.Mode mode) {
            extras.putSerializable(INTERSTITIAL_MODE, mode);
            return this;
        }

        /**
         * Sets the min CPM passed to {@link AdPreferences#setMinCpm(Double)}.
         *
         * @param minCPM the minimum CPM to request.
         * @return this {@link Builder} to construct the extras.
         */
        @NonNull
        public Builder setMinCPM(double minCPM) {
            // Stored as a primitive, but makeAdPreferences checks containsKey first, so leaving it
            // unset gives a null min CPM rather than 0.
            extras.putDouble(MIN_CPM, minCPM);
            return this;
        }

        /**
         * Sets the native image size for the primary image
         *
         * @param nativeImageSize the size of the image
         * @return this {@link Builder} to construct the extras.
         */
        @NonNull
        public Builder setNativeImageSize(@NonNull StartappAdapter.Size nativeImageSize) {
            extras.putSerializable(NATIVE_IMAGE_SIZE, nativeImageSize);
            return this;
        }

        /**
         * Sets the native image size for the secondary image
         *
         * @param nativeSecondaryImageSize the size of the image
         * @return this {@link Builder} to construct the extras.
         */
        @NonNull
        public Builder setNativeSecondaryImageSize(@NonNull StartappAdapter.Size nativeSecondaryImageSize) {
            extras.putSerializable(NATIVE_SECONDARY_IMAGE_SIZE, nativeSecondaryImageSize);
            return this;
        }


        /**
         * Sets the video to be muted initially.
         */
        @NonNull
        public Builder muteVideo() {
            // Only ever writes true; an absent key is read back as false.
            extras.putBoolean(MUTE_VIDEO, true);
            return this;
        }

        /**
         * Sets the adapter to try and fetch 3D banners.
         */
        @NonNull
        public Builder enable3DBanner() {
            extras.putBoolean(IS_3D_BANNER, true);
            return this;
        }

        /**
         * Returns the {@link Bundle} holding these extras.
         */
        @NonNull
        public Bundle toBundle() {
            return extras;
        }

    }

    /**
     * Constructs the extras from a given ad request and custom extras.
     */
    Extras(@NonNull MediationAdRequest adRequest, @Nullable Bundle customExtras, @Nullable String serverParameter) {
        adPreferences = makeAdPreferences(customExtras, serverParameter, false, null);
        setKeywords(adPreferences, adRequest);
        setLocation(adPreferences, adRequest);
    }

    /**
     * Constructs the extras from a given ad request and custom extras.
     */
    Extras(@NonNull NativeMediationAdRequest adRequest, @Nullable Bundle customExtras, @Nullable String serverParameter) {
        // Only this path builds NativeAdPreferences, and it passes the request's native options so
        // image download can follow them.
        adPreferences = makeAdPreferences(customExtras, serverParameter, true, adRequest.getNativeAdRequestOptions());
        setKeywords(adPreferences, adRequest);
        setLocation(adPreferences, adRequest);
    }

    /**
     * Constructs the extras from a given ad configuration.
     */
    Extras(@NonNull MediationRewardedAdConfiguration adConfiguration) {
        // The rewarded configuration is not a MediationAdRequest, so the server parameter comes
        // from its bundle and location is copied inline instead of through setLocation.
        String serverParameter = adConfiguration.getServerParameters().getString("parameter");
        adPreferences = makeAdPreferences(adConfiguration.getMediationExtras(), serverParameter, false, null);
        if (adConfiguration.getLocation() != null) {
            adPreferences.setLongitude(adConfiguration.getLocation().getLongitude());
            adPreferences.setLatitude(adConfiguration.getLocation().getLatitude());
        }
    }

    private static void setKeywords(@NonNull AdPreferences adPreferences, @NonNull MediationAdRequest mediationAdRequest) {
        Set<String> adKeywords = mediationAdRequest.getKeywords();
        // The early return also ensures the trim below never runs on an empty builder, where
        // length() - 1 would be -1.
        if (adKeywords == null || adKeywords.isEmpty()) return;
        // Joins the keywords in the set's iteration order and drops the final comma, e.g.
        // {"a","b"} gives "a,b," and then "a,b".
        StringBuilder keywords = new StringBuilder();
        for (String k : adKeywords) {
            keywords.append(k).append(",");
        }
        adPreferences.setKeywords(keywords.substring(0, keywords.length() - 1));
    }

    private static void setLocation(@NonNull AdPreferences adPreferences, @NonNull MediationAdRequest mediationAdRequest) {
        if (mediationAdRequest.getLocation() == null) return;
        adPreferences.setLongitude(mediationAdRequest.getLocation().getLongitude());
        adPreferences.setLatitude(mediationAdRequest.getLocation().getLatitude());
    }

    @NonNull
    private AdPreferences makeAdPreferences(@Nullable Bundle customExtras, @Nullable String serverParameter, boolean isNative, @Nullable NativeAdOptions nativeAdOptions) {
        AdPreferences adPreferences;
        String adTag = null;
        Double minCPM = null;
        StartappAdapter.Size primaryImageSize = null;
        StartappAdapter.Size secondaryImageSize = null;
        boolean muteVideo = false;
        // Without extras every option keeps its default: no tag, no min CPM, no image sizes, no
        // mute, and appId, is3DBanner and adMode unchanged.
        if (customExtras != null) {
            adTag = customExtras.getString(AD_TAG);
            muteVideo = customExtras.getBoolean(MUTE_VIDEO);
            is3DBanner = customExtras.getBoolean(IS_3D_BANNER);
            if (customExtras.containsKey(MIN_CPM)) {
                minCPM = customExtras.getDouble(MIN_CPM);
            }
            if (customExtras.containsKey(INTERSTITIAL_MODE)) {
                StartappAdapter.Mode mode = (StartappAdapter.Mode) customExtras.getSerializable(INTERSTITIAL_MODE);
                if (mode != null) {
                    // A Mode constant not listed here leaves adMode as it was.
                    switch (mode) {
                        case VIDEO:
                            adMode = StartAppAd.AdMode.VIDEO;
                            break;
                        case OVERLAY:
                            adMode = StartAppAd.AdMode.OVERLAY;
                            break;
                        case OFFERWALL:
                            adMode = StartAppAd.AdMode.OFFERWALL;
                            break;
                    }
                }
            }
            if (customExtras.containsKey(NATIVE_IMAGE_SIZE)) {
                primaryImageSize = (StartappAdapter.Size) customExtras.getSerializable(NATIVE_IMAGE_SIZE);
            }
            if (customExtras.containsKey(NATIVE_SECONDARY_IMAGE_SIZE)) {
                secondaryImageSize = (StartappAdapter.Size) customExtras.getSerializable(NATIVE_SECONDARY_IMAGE_SIZE);
            }
        }
        if (serverParameter != null) {
            // a server parameter of the form "appId,adTag" overrides the ad tag from the extras
            String[] params = serverParameter.split("[,\uff0c]");
            if (params.length == 2) {
                appId = params[0];
                adTag = params[1];
            }
        }
        if (isNative) {
            NativeAdPreferences nativeAdPreferences = new NativeAdPreferences();
            adPreferences = nativeAdPreferences;
            if (primaryImageSize != null) {
                // The enum's ordinal is what is sent, so reordering StartappAdapter.Size changes
                // the size requested.
                nativeAdPreferences.setPrimaryImageSize(primaryImageSize.ordinal());
            }
            if (secondaryImageSize != null) {
                nativeAdPreferences.setSecondaryImageSize(secondaryImageSize.ordinal());
            }
            // Bitmaps download automatically only when native options exist and do not ask for
            // image URLs; null options turn it off.
            nativeAdPreferences.setAutoBitmapDownload(nativeAdOptions != null && !nativeAdOptions.shouldReturnUrlsForImageAssets());
        } else {
            adPreferences = new AdPreferences();
        }
        // The tag and min CPM are passed as found, so either may be null here.
        adPreferences.setAdTag(adTag);
        adPreferences.setMinCpm(minCPM);
        if (muteVideo) adPreferences.muteVideo();
        return adPreferences;
    }
}
