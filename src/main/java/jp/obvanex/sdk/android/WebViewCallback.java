package jp.obvanex.sdk.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

/**
 * Calls a page's native_callback JavaScript function in the wrapped WebView with two arguments.
 */
final class WebViewCallback implements JsCallback {
    private final WebView webView;

    WebViewCallback(WebView webView) {
        this.webView = webView;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void invokeCallback(String text1, String text2) {
        // Both arguments are inserted raw, so they must already be JavaScript expressions, e.g.
        // "'done'" and "1" give native_callback('done',1).
        this.webView.evaluateJavascript(String.format("javascript:native_callback(%s,%s);", text1, text2), null);
    }
}
