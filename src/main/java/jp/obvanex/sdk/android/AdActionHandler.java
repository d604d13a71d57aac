/*
 * Adapts ad callback events to an AdEventListener2 and to reporting. Close and shown events are
 * forwarded to the listener. URL opens launch the link and report a click, and failures are
 * reported with the ad id taken when the handler was built. The remaining events do nothing and
 * the retry count is zero.
 */
package jp.obvanex.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class AdActionHandler implements AdCallback {
    private final AdEventListener2 listener;
    private final String adId;
    private final Context context;

    AdActionHandler(AdEventListener2 listener, AdInfo adInfo, Context context) {
        this.listener = listener;
        this.adId = adInfo.getAdId();
        this.context = context;
    }

    @Override
    public void onAdLoaded() { }

    @Override
    public void onAdClosed() {
        this.listener.onClosed();
    }

    @Override
    public void onAdShown(String session) {
        this.listener.onShown();
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void onDismiss() { }

    @Override
    public void onResult(Boolean result) { }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        // NEW_TASK is needed because the stored context may not be an Activity, and starting an
        // activity from a non-Activity context requires that flag.
        IntentLauncher.launch(this.context, uri, Intent.FLAG_ACTIVITY_NEW_TASK);
        AdReporter.reportClick(this.adId);
    }

    @Override
    public void onFailed(FailNotificationReason reason) {
        AdReporter.reportFailure(reason, this.adId);
    }

    @Override
    public void onAdExpired() { }

    @Override
    public void onAdReleased() { }
}
