/*
 * A WebViewClient serving two kinds of host, chosen by mode: in mode 0 it drives an OAuth login
 * view, and in mode 1 it guards the app's main web shell. In mode 0, onPageStarted arms a load
 * timeout and onPageFinished disarms it, hides the error view and asks the page for its title.
 * Mode 0 load and SSL errors go to RewardAdManager.onLoadError, and the redirect URL is
 * intercepted and turned into a success or failure for authListener before the view closes. In
 * mode 1, each page start injects a JavaScript bridge script, main-frame load errors roll back a
 * pending bundle or show a launch error, and main-frame navigation is limited to local bundle
 * pages.
 */
package web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.filesystem.ErrorLogger;
import app.oauth.OAuthSuccessResult;
import text.StringUtils;
import app.util.AppUtils;
import app.web.BundleSource;
import app.web.LaunchBundle;

import com.ralrotix.literature.MainActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebShellClient
        extends WebViewClient {
    // Installs window.RalrotixBridge, which forwards calls to the native RalrotixNative interface.
    private static final String BRIDGE_BOOTSTRAP_JS = "(function () {\n"
            + "  if (window.RalrotixBridge) { return; }\n"
            + "  var callbacks = {};\n"
            + "\n"
            + "  window.__RalrotixBridgeResolve = function (callbackId, payload) {\n"
            + "    var pair = callbacks[callbackId];\n"
            + "    if (!pair) { return; }\n"
            + "    delete callbacks[callbackId];\n"
            + "    if (payload.ok) {\n"
            + "      pair.resolve(payload.result);\n"
            + "    } else {\n"
            + "      pair.reject(new Error(payload.error || \"Native bridge error\"));\n"
            + "    }\n"
            + "  };\n"
            + "\n"
            + "  window.__RalrotixRewardAdEvent = function (payload) {\n"
            + "    if (window.RalrotixBridge && typeof window.RalrotixBridge.onRewardAdEvent === \"function\") {\n"
            + "      window.RalrotixBridge.onRewardAdEvent(payload || {});\n"
            + "    }\n"
            + "  };\n"
            + "\n"
            + "  function callNative(action, data) {\n"
            + "    var callbackId = \"cb_\" + Date.now() + \"_\" + Math.random().toString(16).slice(2);\n"
            + "    return new Promise(function (resolve, reject) {\n"
            + "      callbacks[callbackId] = { resolve: resolve, reject: reject };\n"
            + "      window.RalrotixNative.postMessage(JSON.stringify({\n"
            + "        callbackId: callbackId,\n"
            + "        action: action,\n"
            + "        data: data || {}\n"
            + "      }));\n"
            + "    });\n"
            + "  }\n"
            + "\n"
            + "  window.RalrotixBridge = {\n"
            + "    appReady: function (payload) { return callNative(\"appReady\", payload || {}); },\n"
            + "    getAppInfo: function () { return callNative(\"getAppInfo\", {}); },\n"
            + "    getDeviceInfo: function () { return callNative(\"getDeviceInfo\", {}); },\n"
            + "    secureRequest: function (payload) { return callNative(\"secureRequest\", payload || {}); },\n"
            + "    drainClientReports: function () { return callNative(\"drainClientReports\", {}); },\n"
            + "    setReadingState: function (payload) { return callNative(\"setReadingState\", payload || {}); },\n"
            + "    getNetworkStatus: function () { return callNative(\"getNetworkStatus\", {}); },\n"
            + "    checkNetwork: function (payload) { return callNative(\"checkNetwork\", payload || {}); },\n"
            + "    selectNetworkNode: function (payload) { return callNative(\"selectNetworkNode\", payload || {}); },\n"
            + "    updateApiEndpoints: function (payload) { return callNative(\"updateApiEndpoints\", { payload: JSON.stringify(payload || {}) }); },\n"
            + "    showRewardAd: function (payload) { return callNative(\"showRewardAd\", payload || {}); },\n"
            + "    preloadRewardAd: function (payload) { return callNative(\"preloadRewardAd\", payload || {}); },\n"
            + "    loadRewardAd: function (payload) { return callNative(\"loadRewardAd\", payload || {}); },\n"
            + "    showLoadedRewardAd: function (payload) { return callNative(\"showLoadedRewardAd\", payload || {}); },\n"
            + "    openExternalUrl: function (payload) { return callNative(\"openExternalUrl\", payload || {}); },\n"
            + "    copyText: function (payload) { return callNative(\"copyText\", payload || {}); },\n"
            + "    setNavigationBar: function (payload) { return callNative(\"setNavigationBar\", payload || {}); },\n"
            + "    setSystemBarColors: function (payload) { return callNative(\"setSystemBarColors\", payload || {}); },\n"
            + "    toast: function (payload) { return callNative(\"toast\", payload || {}); },\n"
            + "    reloadWebBundle: function () { return callNative(\"reloadWebBundle\", {}); }\n"
            + "  };\n"
            + "})();";
    // 0: OAuth login view, 1: main web shell
    public final int mode;
    /**
     * Cast to RewardAdManager in mode 0 and to MainActivity in the mode 1 error path, so its type
     * must match the mode.
     */
    public final KeyEvent.Callback host;

    public WebShellClient(final KeyEvent.Callback host, final int mode) {
        super();
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        switch (this.mode) {
            case 0:
                super.onPageFinished(webView, url);
                RewardAdManager authView = (RewardAdManager) this.host;
                // View.INVISIBLE is 4; once the network is available, an error view that is
                // visible or gone is made invisible.
                if (AppUtils.isNetworkAvailable(authView.getContext()) && authView.errorView != null && authView.errorView.getVisibility() != 4) {
                    authView.errorView.setVisibility(View.INVISIBLE);
                }
                // The prompt JSON has the shape JsPromptRunnable parses, and its third param
                // "prompt_on_cancel" makes that parser cancel the prompt after the handler runs.
                if (authView.titleCallback != null) {
                    // Asks the page to report its title through a prompt.
                    authView.loadUrl("javascript:prompt(JSON.stringify({action:{name:'action_set_title',params:[document.title, 'prompt_on_cancel', 'prompt_on_cancel']}}));");
                }
                // Removes the timeout posted in onPageStarted, so a page that finishes in time
                // never triggers it.
                authView.handler.removeCallbacks(authView.timeoutTask);
                return;
            default:
                super.onPageFinished(webView, url);
                return;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.mode) {
            case 0:
                super.onPageStarted(webView, url, bitmap);
                RewardAdManager authView = (RewardAdManager) this.host;
                // When offline, ViewStateTask with state 2 is posted to the view's thread;
                // javascript: URLs are exempt.
                if (!AppUtils.isNetworkAvailable(authView.getContext()) && !url.startsWith("javascript:")) {
                    authView.post(new ViewStateTask(authView, 2));
                }
                // The one timeout task is reused: its URL is overwritten and it is posted again
                // after timeoutMillis. For example, 10000 makes it run 10 s later unless
                // onPageFinished removes it first.
                LoadTimeoutTask timeoutTask = authView.timeoutTask;
                timeoutTask.url = url;
                authView.handler.postDelayed(timeoutTask, authView.timeoutMillis);
                return;
            default:
                // getClass() on each argument throws NullPointerException at once if that argument
                // is null.
                webView.getClass();
                url.getClass();
                // Runs on every page start; the script returns early when window.RalrotixBridge
                // already exists, so a second injection keeps the first callback table. Each call
                // is stored under "cb_<time>_<random hex>" and removed on its first resolve, so
                // later or unknown ids are ignored. A promise settles only when native calls
                // __RalrotixBridgeResolve. updateApiEndpoints alone sends its payload as a JSON
                // string under "payload".
                webView.evaluateJavascript(BRIDGE_BOOTSTRAP_JS, null);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.mode) {
            case 1:
                webView.getClass();
                webResourceRequest.getClass();
                webResourceError.getClass();
                // Subresource failures are ignored; only main-frame errors affect the launch.
                if (webResourceRequest.isForMainFrame()) {
                    Log.e("AppWebShell", "H5 load error: " + webResourceError.getDescription());
                    MainActivity mainActivity = (MainActivity) this.host;
                    LaunchBundle launchBundle = mainActivity.currentBundle;
                    // A null bundle counts as not PENDING. A PENDING bundle that fails is rolled
                    // back instead of being reported.
                    if ((launchBundle == null ? null : launchBundle.kind) == BundleSource.PENDING) {
                        mainActivity.rollbackPendingBundle();
                        return;
                    } else {
                        CharSequence description = webResourceError.getDescription();
                        String message;
                        // A null description falls back to a fixed message.
                        if (description == null || (message = description.toString()) == null) {
                            message = "H5 加载失败";
                        }
                        mainActivity.showLaunchError(new IllegalStateException(message));
                        return;
                    }
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.mode) {
            case 0:
                // The default handling in super cancels the load, and then onLoadError is called
                // with the view.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                RewardAdManager.onLoadError((RewardAdManager) this.host);
                return;
            default:
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        switch (this.mode) {
            case 0:
                RewardAdManager authView = (RewardAdManager) this.host;
                ErrorLogger.log("k", "override the loading url that is " + url);
                // URLs that don't contain the configured redirect URI load normally. The check is
                // for containment, not a prefix, so the URI anywhere in the URL matches.
                if (TextUtils.isEmpty(url) || !url.contains(OAuthConfig.getInstance().redirectUri)) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // The authorization result comes back as parameters after the '#' of the redirect URL.
                String fragment = url.substring(url.indexOf("#") + 1, url.length());
                HashMap map = new HashMap();
                if (!TextUtils.isEmpty(fragment)) {
                    if (fragment.contains("?")) {
                        try {
                            fragment = fragment.substring(fragment.indexOf("?") + 1, fragment.length());
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                    for (String pair : fragment.split("&")) {
                        // Pairs without '=' are dropped; the value is all after the first '=', so
                        // base64 padding stays. Values are not URL-decoded, and a repeated key keeps
                        // its last value.
                        String[] keyValue = pair.split("=", 2);
                        if (keyValue.length == 2) {
                            map.put(keyValue[0], keyValue[1]);
                        }
                    }
                }
                OAuthSuccessResult oAuthSuccessResult = new OAuthSuccessResult();
                // An error key wins even when a code is also present; failure code -204 carries
                // error_description, which may be null.
                if (map.containsKey("error")) {
                    oAuthSuccessResult.resultCode = -204;
                    oAuthSuccessResult.errorDescription = (String) map.get("error_description");
                    authView.authListener.onFailure(oAuthSuccessResult);
                } else {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        // org.json's put removes the key for a null value, so a missing code or
                        // state is simply absent from the JSON.
                        jSONObject.put("code", map.get("code"));
                        jSONObject.put("state", map.get("state"));
                        jSONObject.put("showLogin", authView.showLogin ? "1" : "0");
                        jSONObject.put("finishLogin", "1");
                        oAuthSuccessResult.resultJson = jSONObject;
                        oAuthSuccessResult.resultCode = 0;
                        authView.authListener.onSuccess(oAuthSuccessResult);
                    } catch (JSONException e2) {
                        ErrorLogger.logException(e2);
                        // -201 reports a failure to build the result JSON.
                        oAuthSuccessResult.resultCode = -201;
                        authView.authListener.onFailure(oAuthSuccessResult);
                    }
                }
                // The view closes after either outcome, and returning true stops the WebView from
                // loading the redirect.
                authView.close();
                return true;
            default:
                return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        switch (this.mode) {
            case 0:
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // The legacy error callback goes to the same handler as SSL errors.
                RewardAdManager.onLoadError((RewardAdManager) this.host);
                return;
            default:
                super.onReceivedError(webView, errorCode, description, failingUrl);
                return;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.mode) {
            case 1:
                webView.getClass();
                webResourceRequest.getClass();
                // Subframe navigations are never intercepted.
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                String string = webResourceRequest.getUrl().toString();
                string.getClass();
                // Only the bundled or downloaded local web pages may load in the shell.
                return !(StringUtils.startsWith(string, "file:///android_asset/web/", false) || (StringUtils.startsWith(string, "file://", false) && StringUtils.contains(string, "/ralrotix_web/versions/")));
            default:
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
    }
}
