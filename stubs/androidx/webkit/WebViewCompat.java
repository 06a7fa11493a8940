// Stand-in for androidx.webkit's WebViewCompat: this host's WebView cannot add document-start
// scripts, so the call fails as the library's does where the feature is missing.
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public static Object addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // Always throws; androidx adds it where supported.
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported");
    }
}
