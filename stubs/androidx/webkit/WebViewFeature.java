// Stand-in for androidx.webkit's feature check, which no registry here serves. It reports what this
// host offers: the WebView under Robolectric has no document-start scripts.
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Always false; androidx queries the installed WebView.
        return false;
    }
}
