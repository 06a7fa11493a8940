/*
 * Handles one JavaScript prompt() message from an OAuth login page. It parses the message as JSON
 * into an action name and string parameters, runs the handler registered under that name in the
 * chromeClient's authView, and then settles the prompt. A handler's value is written to result[0],
 * which becomes the prompt's answer; the array comes from the caller, so whoever passed it in sees
 * the write. An empty or non-JSON message cancels the prompt, a third parameter of
 * "prompt_on_cancel" cancels instead of confirming, and "oauth_sso_hash" prompts are stored on the
 * view and not confirmed here.
 */
package web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JsPromptResult;

import app.filesystem.ErrorLogger;
import app.filesystem.VersionUtils;
import app.oauth.H5BundleManager;
import app.oauth.OAuthResultCallback;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsPromptRunnable
implements Runnable {
    public final AuthChromeClient chromeClient;
    public final String message;
    public final JsPromptResult promptResult;
    /**
     * Single-slot output. Slot 0 is the prompt's confirm text and is left as given when no handler
     * matches the name.
     */
    public final String[] result;

    public JsPromptRunnable(AuthChromeClient chromeClient, String message, JsPromptResult jsPromptResult, String[] result) {
        this.chromeClient = chromeClient;
        this.message = message;
        this.promptResult = jsPromptResult;
        this.result = result;
    }

    @Override
    public final void run() {
        RewardAdManager authView = this.chromeClient.authView;
        // Stays null unless the message parses, and a null here is what makes the prompt cancel
        // below.
        com.ss.android.downloadlib.activity.WebSocketConnectCallback parsedAction = null;
        if (!TextUtils.isEmpty(message)) {
            try {
                // Expected shape:
                // {"action":{"name":"x","params":["a","b"]},"callback":{"name":"y"}}. A non-JSON
                // message throws and is only logged.
                JSONObject jSONObject = new JSONObject(message);
                com.ss.android.downloadlib.activity.WebSocketConnectCallback action = new com.ss.android.downloadlib.activity.WebSocketConnectCallback(null, null);
                // The params are kept as strings in lock and the name in storage; a params array
                // [1,"b"] becomes ["1","b"] through optString.
                action.lock = new ArrayList();
                JSONObject actionObject = jSONObject.optJSONObject("action");
                // Without an action object, no name or params are set here.
                if (actionObject != null) {
                    action.storage = actionObject.optString("name");
                    JSONArray params = actionObject.optJSONArray("params");
                    if (params != null) {
                        for (int i = 0; i < params.length(); i++) {
                            ((ArrayList) action.lock).add(params.optString(i));
                        }
                    }
                }
                JSONObject callbackObject = jSONObject.optJSONObject("callback");
                if (callbackObject != null) {
                    // The callback name is read but not kept or used.
                    callbackObject.optString("name");
                }
                parsedAction = action;
            } catch (JSONException e) {
                ErrorLogger.logException(e);
            }
        }
        JsPromptResult jsPromptResult = this.promptResult;
        if (parsedAction == null) {
            jsPromptResult.cancel();
            return;
        }
        ArrayList arrayList = (ArrayList) parsedAction.lock;
        String actionName = (String) parsedAction.storage;
        // The prompt is kept on the view, and the final step of run does not confirm it.
        if ("oauth_sso_hash".equals(actionName)) {
            authView.pendingPromptResult = jsPromptResult;
        }
        String[] strArr = this.result;
        // An empty name, or a name with no registered handler, skips the switch and leaves
        // result[0] unchanged.
        if (!TextUtils.isEmpty(actionName) && authView.actionHandlers.get(actionName) != null) {
            BundleState handler = (BundleState) authView.actionHandlers.get(actionName);
            String loginHidden = "0";
            String value;
            // Each case sets value, which goes to result[0]; only kind 5 yields a non-null value.
            switch (handler.kind) {
                case 0: {
                    // Needs at least one param; the first becomes the native title text.
                    String title = (String) ((ArrayList) parsedAction.lock).get(0);
                    OAuthResultCallback titleCallback = handler.host.titleCallback;
                    if (titleCallback != null) {
                        titleCallback.activity.titleView.setText(title);
                    }
                    value = null;
                    break;
                }
                case 1: {
                    RewardAdManager host = handler.host;
                    // Back navigates the view's history when it can; otherwise the view is closed.
                    if (host.canGoBack()) {
                        host.goBack();
                        value = null;
                        break;
                    }
                    host.close();
                    value = null;
                    break;
                }
                case 2:
                    // Kinds 2 and 3 run the same task type off this thread and differ only in the
                    // int passed, 0 or 1.
                    VersionUtils.runAsync(new AsyncActionTask(handler, 0));
                    value = null;
                    break;
                case 3:
                    VersionUtils.runAsync(new AsyncActionTask(handler, 1));
                    value = null;
                    break;
                case 4: {
                    int count = RewardAdManager.instanceCount;
                    ErrorLogger.log("k", "user has clicked Authorized login");
                    com.google.gson.internal.bind.TargetHolder callbackHolder = handler.host.callbackHolder;
                    if (callbackHolder != null) {
                        H5BundleManager request = (H5BundleManager) callbackHolder.target;
                        Object[] args = new Object[1];
                        // The first param is the page's JSON response to the authorized login,
                        // read for errNo, tokens and state.
                        String response = (String) ((ArrayList) parsedAction.lock).get(0);
                        WebViewActivity activity = (WebViewActivity) request.fourth;
                        int activityFlag = WebViewActivity.g;
                        args[0] = "the result of BdOauthWebCallback is received";
                        ErrorLogger.log("WebViewActivity", args);
                        Intent intent = new Intent();
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            int errNo = responseJson.optInt("errNo");
                            // errNo -301 ends the activity as cancelled, with the result built by
                            // WebViewActivity.a for code -205.
                            if (errNo == -301) {
                                activity.setResult(Activity.RESULT_CANCELED, WebViewActivity.a(activity, -205));
                                activity.finish();
                                value = null;
                                break;
                            }
                            // An expired hash is requested again instead of failing the login.
                            if (errNo == 80103 || errNo == 80104) {
                                ErrorLogger.log("WebViewActivity",
                                        "oauth_sso_hash is old, just need generate a new value");
                                // The break below leaves the switch before activity.finish(), so
                                // the activity stays open while a fresh hash is requested with
                                // these fixed parameters plus the stored redirect URI.
                                HashMap map = new HashMap<>();
                                map.put("client", "android");
                                map.put("clientfrom", "native");
                                map.put("suppcheck", "1");
                                map.put("oauth_redirect_uri", (String) request.first);
                                map.put("getauthorizationcode", "1");
                                RewardAdManager activityView = activity.c_4;
                                String authUrl = (String) request.second;
                                activityView.getClass();
                                VersionUtils.runAsync(new SsoHashRequestTask(activityView, map, authUrl));
                                value = null;
                                break;
                            }
                            // Any other errNo, including 0 when the field is absent, counts as
                            // success. Response fields are renamed, e.g. access_token to
                            // accessToken, and missing ones become empty strings through
                            // optString.
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("accessToken", responseJson.optString("access_token"));
                            resultJson.put("openid", responseJson.optString("openid"));
                            resultJson.put("expiresIn", responseJson.optString("expires_in"));
                            resultJson.put("scope", (String) request.third);
                            resultJson.put("code", responseJson.optString("authorization_code"));
                            resultJson.put("showLogin", activity.e ? "1" : loginHidden);
                            resultJson.put("state", responseJson.optString("state"));
                            intent.putExtra("extra_oauth_result_json", resultJson.toString());
                            activity.setResult(Activity.RESULT_OK, intent);
                        } catch (JSONException e) {
                            ErrorLogger.logException(e);
                            // A malformed response cancels with code -201; the finish below still
                            // runs.
                            activity.setResult(Activity.RESULT_CANCELED, WebViewActivity.a(activity, -201));
                        }
                        activity.finish();
                    }
                    // With no callback holder, the login click is only logged.
                    value = null;
                    break;
                }
                case 5: {
                    String key = (String) ((ArrayList) parsedAction.lock).get(0);
                    // Answers whether params[0] is itself a registered action name, e.g. "1" for a
                    // known name and "0" otherwise.
                    value = handler.host.actionHandlers.containsKey(key) ? "1" : "0";
                    break;
                }
                case 6:
                    handler.host.close();
                    value = null;
                    break;
                default:
                    // Any kind outside 0 to 6 cancels the login.
                    handler.host.cancelLogin();
                    value = null;
                    break;
            }
            strArr[0] = value;
        }
        // Example: params [title, "prompt_on_cancel", "prompt_on_cancel"] has size 3 and index 2
        // matches, so the prompt is cancelled even though the handler ran and result[0] was
        // written.
        if (arrayList.size() > 2 && "prompt_on_cancel".equals(arrayList.get(2))) {
            jsPromptResult.cancel();
            return;
        }
        // Other actions confirm with result[0], which may be null or still hold the caller's
        // value.
        if (!"oauth_sso_hash".equals(actionName)) {
            jsPromptResult.confirm(strArr[0]);
        }
    }
}
