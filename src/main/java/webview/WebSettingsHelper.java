/*
 * Applies three fixed settings to the WebSettings passed in: safe browsing on, geolocation off and
 * saved form data off. It keeps no state.
 */
package webview;

import android.webkit.WebSettings;

/** Settings that close the WebView to what the shell does not use (API 26+). */
public final class WebSettingsHelper {
    private WebSettingsHelper() {
    }

    public static void applyHardening(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
    }
}
