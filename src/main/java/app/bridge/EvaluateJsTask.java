/*
 * Runs a prepared JavaScript string in the WebView that the bridge's provider returns, and is
 * posted to that WebView so the script is evaluated on its thread. Both kind values take the same
 * path. emitEvent uses kind 1 for replies, and the reward ad listener in JsLambda uses kind 0.
 */
package app.bridge;

import android.webkit.WebView;

public final class EvaluateJsTask implements Runnable {
    public final int kind;
    public final JsBridge bridge;
    public final String script;

    public EvaluateJsTask(JsBridge jsBridge, String script,int kind) {
        this.kind = kind;
        this.bridge = jsBridge;
        this.script = script;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JsBridge jsBridge = this.bridge;
                String script = this.script;
                // The WebView is looked up again when the task runs, not when it was posted, so if
                // the provider returns null by then the script is skipped without error.
                WebView webView = (WebView) jsBridge.webViewProvider.invoke();
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                    return;
                }
                return;
            default:
                JsBridge resolveSuccess = this.bridge;
                String finalJson = this.script;
                WebView resolveWebView = (WebView) resolveSuccess.webViewProvider.invoke();
                if (resolveWebView != null) {
                    resolveWebView.evaluateJavascript(finalJson, null);
                    return;
                }
                return;
        }
    }
}
