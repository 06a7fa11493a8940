/*
 * Connects a WebView page to native features. The page calls postMessage with JSON text that names
 * an action and carries a callback id and a data object. Each action is handed to one of the
 * collaborators held in the fields, and replies are built by resolveSuccess or resolveError and
 * sent to the page as a script through emitEvent. The checkNetwork and secureRequest actions run
 * on new threads and reply from there. Reward ad actions pass a ResultCallback to the ad manager,
 * which replies once the ad work finishes. The constructor also routes reward ad events to the
 * page and records a feature flag.
 */
package app.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import analytics.Analytics;

import com.ralrotix.literature.MainActivity;

import app.endpoint.APIEndpoint;
import app.endpoint.DynamicEndpointUpdateValidation;
import app.endpoint.EndpointJson;
import app.endpoint.NodeSelector;
import app.endpoint.SecureGatewayClient;

import flags.FeatureFlagSource;
import flags.FeatureFlags;

import text.StringUtils;

import java.util.Iterator;
import java.util.List;

import core.FailedResult;

import org.json.JSONException;
import org.json.JSONObject;

import ad.reward.AdxRewardManager;
import ad.reward.RewardAdPayload;
import ad.reward.RewardLoadTask;

import util.JsonFields;

import app.result.Param;

import app.web.ActivityProvider;
import web.AppReadyListener;
import web.BridgeCallback;
import app.web.NavBarConfigSaver;

/**
 * Receives calls from the page through postMessage. Every reply goes back through
 * window.__RalrotixBridgeResolve on the WebView's thread.
 */
public final class JsBridge {
   //系统api类，系统api在这里实现逻辑
    public final MainActivity activity;
    /**
     * requireActivity reads this provider's activity field as the host Activity for reward ads.
     */
    public final ActivityProvider adHolder;
    /**
     * Supplies the current WebView, or null. It is read each time a reply or event is sent.
     */
    public final ActivityProvider webViewProvider;
    public final AppReadyListener appReadyListener;
    /**
     * Receives the page title from setNavigationBar.
     */
    public final BridgeCallback navigationBarSetter;
    /**
     * Takes the four bar values, each possibly null, and returns a Param with the top and bottom
     * values, or null, which is answered with the parameter error.
     */
    public final NavBarConfigSaver systemBarSetter;
    /**
     * Invoked with no arguments by reloadWebBundle.
     */
    public final ActivityProvider bundleReloader;
    /**
     * Receives the active flag from setReadingState as a Boolean.
     */
    public final BridgeCallback readingStateListener;
    /**
     * Gateway client whose connectivity, node registry, report queue and request method serve the
     * network actions.
     */
    public final SecureGatewayClient dataSource;
    /**
     * Reward ad manager. Its listener is replaced in the constructor, and every reward ad action
     * runs a task on it.
     */
    public final AdxRewardManager adHost;

    /**
     * Only the gateway client and the ad manager are null-checked, and throwing null raises a
     * NullPointerException. The other arguments are stored as given.
     */
    public JsBridge(MainActivity mainActivity, SecureGatewayClient secureGatewayClient, AdxRewardManager adxRewardManager, ActivityProvider adHolder, ActivityProvider webViewProvider, AppReadyListener appReadyListener, BridgeCallback readingStateListener, ActivityProvider bundleReloader, BridgeCallback navigationBarSetter, NavBarConfigSaver systemBarSetter) {
        if (secureGatewayClient == null) {
            throw null;
        }
        if (adxRewardManager == null) {
            throw null;
        }
        this.activity = mainActivity;
        this.dataSource = secureGatewayClient;
        this.adHost = adxRewardManager;
        this.adHolder = adHolder;
        this.webViewProvider = webViewProvider;
        this.appReadyListener = appReadyListener;
        this.readingStateListener = readingStateListener;
        this.bundleReloader = bundleReloader;
        this.navigationBarSetter = navigationBarSetter;
        this.systemBarSetter = systemBarSetter;
        // Sets the ad manager's listener to a JsLambda of kind 0, replacing any earlier one, so
        // each reward ad event payload is forwarded to the page.
        adxRewardManager.listener = new JsLambda(this,0);
        Object flagsInstance = FeatureFlags.INSTANCE;
        Object flagValue;
        // A lookup that throws is captured as a FailedResult instead of aborting construction.
        try {
            flagValue = FeatureFlagSource.isEnabled();
        } catch (Throwable th) {
            flagValue = new FailedResult(th);
        }
        Boolean bool = Boolean.FALSE;
        // Records the lookup result under the key k-05, or false when the lookup threw.
        FeatureFlags.record(16, "k-05", (Boolean) (flagValue instanceof FailedResult ? bool : flagValue));
    }

    /**
     * 把事件回传给webView
     * @param event JS类型的回传json数据
     * @param callbackId jscallbackId
     */
    public final void emitEvent(String callbackId, JSONObject event) {
        // quote turns the callbackId into a valid JavaScript string literal, and the event is
        // inlined as JSON text. For example, id a1 with {"ok":true} gives
        // window.__RalrotixBridgeResolve("a1", {"ok":true});
        String f = "window.__RalrotixBridgeResolve(" + JSONObject.quote(callbackId) + ", " + event + ");";
        // With no WebView available the reply is dropped and nothing reports it.
        WebView webView = (WebView) this.webViewProvider.invoke();
        if (webView != null) {
            // The script is posted to the WebView, not evaluated here, because this method is
            // called from the JavaScript interface thread and from worker threads, and
            // evaluateJavascript has to run on the WebView's thread.
            webView.post(new EvaluateJsTask(this, f,1));
        }

    }

    /**
     * 判断activity生命周期正常运行
     * @param callbackId jscallbackId
     * @return Activity
     */
    public final Activity requireActivity(String callbackId) {
        // Reward ad actions stop when this returns null. In that case the page has already
        // received the container error if it gave a callback id.
        Activity currentActivity = this.adHolder.activity;
        if (!currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
            return currentActivity;
        }
        resolveError(callbackId, "缺少广告展示容器");
        return null;
    }

    /**
     * 成功回传给js
     * @param callbackId js callbackId
     * @param data 回传数据
     */
    public final void resolveSuccess(String callbackId, JSONObject data) {
        try {
            // A null callbackId means the page asked for no reply. postMessage turns ids for which
            // isNullOrBlank holds into null.
            if (callbackId == null) {
                return;
            }
            JSONObject response = new JSONObject();
            // The reply has the form {"ok":true,"result":data}. For example, data {"top":"#fff"}
            // is sent as {"ok":true,"result":{"top":"#fff"}}.
            JSONObject result = response.put("ok", true).put("result", data);
            emitEvent(callbackId, result);
        } catch (Throwable thrown) {
            // Rethrows a JSONException from put as it is, although this method declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 失败回传给js
     * @param callbackId js callbackId
     * @param message 失败原因
     */
    public final void resolveError(String callbackId, String message) {
        try {
            if (callbackId == null) {
                return;
            }
            JSONObject response = new JSONObject();
            // The reply has the form {"ok":false,"error":message}. Android's JSONObject.put drops
            // the key for a null value, so a null message gives just {"ok":false}.
            JSONObject result = response.put("ok", false).put("error", message);
            emitEvent(callbackId, result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     *js 调用api方法的入口
     * @param message js发来的方法
     * @throws PackageManager.NameNotFoundException e
     * @throws JSONException e
     */
    @JavascriptInterface
    public final void postMessage(String message) throws PackageManager.NameNotFoundException, JSONException {
        Object parsed;
        // Throws a NullPointerException for a null message before any parsing.
        message.getClass();
        // Any parse failure, including text that is not JSON, is captured. The message is then
        // dropped with no reply, because no callback id is known.
        try {
            JSONObject jsonMessage = new JSONObject(message);
            // optString returns an empty string for a missing key. Blank ids become null, and
            // resolveSuccess and resolveError send nothing for a null id.
            String callbackId = jsonMessage.optString("callbackId");
            if (StringUtils.isNullOrBlank(callbackId)) {
                callbackId = null;
            }
            String actionName = jsonMessage.optString("action");
            if (StringUtils.isNullOrBlank(actionName)) {
                actionName = null;
            }
            // A missing or non-object data value becomes an empty object, so handlers read their
            // defaults instead of failing.
            JSONObject data = jsonMessage.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            parsed = new BridgeRequest(callbackId, actionName, data);
        } catch (Throwable th) {
            parsed = new FailedResult(th);
        }
        BridgeRequest request = (BridgeRequest) (parsed instanceof FailedResult ? null : parsed);
        if (request == null) {
            return;
        }
        String method = request.action;
        // A null action skips both switches and reaches the unknown-method error at the end.
        if (method != null) {
            switch (method) {
                case "getAppInfo": {
                    String callbackId = request.callbackId;
                    JSONObject info = new JSONObject().put("appId", "xiaoyugang").put("platform", "android").put("nativeVersion", 4).put("bridgeVersion", 7);
                    int sdkInt = Build.VERSION.SDK_INT;
                    MainActivity mainActivity = this.activity;
                    // API 33 and later use the PackageInfoFlags overload, and older levels use the
                    // int flags overload. A NameNotFoundException leaves postMessage without a
                    // reply.
                    PackageInfo packageInfo = sdkInt >= Build.VERSION_CODES.TIRAMISU ? mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0)) : mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    // Falls back to "0" when versionName is null or blank.
                    String appVersion = "0";
                    if (versionName != null) {
                        if (!StringUtils.isNullOrBlank(versionName)) {
                            appVersion = versionName;
                        }
                    }
                    // appVersion joins the name and the version code, so versionName 1.2.0 with
                    // code 45 gives "1.2.0(45)". The long version code is used from API 28.
                    JSONObject result = info.put("appVersion", appVersion + "(" + (sdkInt >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode) + ")").put("webVersion", "2026.09.12.005").put("channel", "official");
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "getDeviceInfo": {
                    String callbackId = request.callbackId;
                    // Device fields come straight from Build. networkType is whatever the
                    // gateway's connectivity helper reports.
                    JSONObject result = new JSONObject().put("platform", "android").put("brand", Build.MANUFACTURER).put("model", Build.MODEL).put("osVersion", Build.VERSION.RELEASE).put("networkType", this.dataSource.connectivity.networkType()).put("isApp", true);
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "getNetworkStatus": {
                    String callbackId = request.callbackId;
                    NodeSelector nodeSelector = this.dataSource.nodeRegistry;
                    JSONObject status;
                    // Holding the registry lock keeps this read from interleaving with the changes
                    // that selectNetworkNode and updateApiEndpoints make under the same lock.
                    synchronized (nodeSelector.lock) {
                        status = nodeSelector.buildStatusJson();
                    }
                    resolveSuccess(callbackId, status);
                    return;
                }
                case "selectNetworkNode": {
                    String nodeId = null;
                    // An explicit JSON null, a value for which isNullOrBlank holds, or "automatic" all
                    // clear the saved choice and return to automatic selection.
                    if (!request.data.isNull("nodeId")) {
                        String rawNodeId = request.data.optString("nodeId");
                        if (!StringUtils.isNullOrBlank(rawNodeId)) {
                            nodeId = rawNodeId;
                        }
                    }
                    String callbackId = request.callbackId;
                    NodeSelector nodeSelector = this.dataSource.nodeRegistry;
                    JSONObject status;
                    synchronized (nodeSelector.lock) {
                        if (nodeId == null || StringUtils.isNullOrBlank(nodeId) || nodeId.equals("automatic")) {
                            nodeSelector.selectedId = null;
                            nodeSelector.prefs.edit().remove("selected-node").apply();
                            // After the saved choice is cleared, updateActiveNode recomputes the
                            // active node before the status is built.
                            nodeSelector.updateActiveNode();
                            status = nodeSelector.buildStatusJson();
                        } else if (nodeSelector.nodes.isEmpty()) {
                            status = nodeSelector.buildStatusJson();
                        } else {
                            // Scans the nodes for an exact id match. An id that is not in the list
                            // changes nothing, and the reply is still the unchanged status, so the
                            // page has to compare the status to see whether its choice took
                            // effect.
                            Iterator<APIEndpoint> it = nodeSelector.nodes.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    status = nodeSelector.buildStatusJson();
                                    break;
                                } else if (it.next().id.equals(nodeId)) {
                                    // A match sets both the selected and the active id and stores
                                    // the id under selected-node. apply writes to disk
                                    // asynchronously.
                                    nodeSelector.selectedId = nodeId;
                                    nodeSelector.activeId = nodeId;
                                    nodeSelector.prefs.edit().putString("selected-node", nodeId).apply();
                                    status = nodeSelector.buildStatusJson();
                                    break;
                                }
                            }
                        }
                    }
                    resolveSuccess(callbackId, status);
                    return;
                }
                case "updateApiEndpoints": {
                    String callbackId = request.callbackId;
                    NodeSelector nodeSelector = this.dataSource.nodeRegistry;
                    // A missing payload becomes an empty string, which is passed to validateUpdate
                    // as it is.
                    String payload = request.data.optString("payload");
                    JSONObject response;
                    synchronized (nodeSelector.lock) {
                        Object storedVersion;
                        try {
                            // The stored version defaults to 0 when absent, and also when reading
                            // it throws, for example when the key holds another type.
                            storedVersion = nodeSelector.prefs.getInt("dynamic-endpoints-version", 0);
                        } catch (Throwable th) {
                            storedVersion = new FailedResult(th);
                        }
                        Integer fallbackVersion = 0;
                        int currentVersion = ((Number) (storedVersion instanceof FailedResult ? fallbackVersion : storedVersion)).intValue();
                        // Validation receives the stored version and the known node ids, and its
                        // accepted flag alone picks the branch.
                        DynamicEndpointUpdateValidation validation = EndpointJson.validateUpdate(payload, currentVersion, nodeSelector.nodeIds);
                        if (!validation.accepted) {
                            String reason = validation.reason;
                            // Rejections still go out through resolveSuccess. The page therefore
                            // gets an outer ok of true, for example
                            // {"ok":true,"result":{"ok":false,"message":reason}}.
                            response = new JSONObject();
                            response.put("ok", false);
                            if (reason != null) {
                                response.put("message", reason);
                            }
                        } else {
                            // Endpoints and version are written in one editor. commit is
                            // synchronous and returns false when the write fails, which produces
                            // the persistence-failed message.
                            SharedPreferences.Editor editor = nodeSelector.prefs.edit().putString("dynamic-endpoints", EndpointJson.toJson(validation.endpoints));
                            Number version = validation.version;
                            if (version != null) {
                                response = editor.putInt("dynamic-endpoints-version", version.intValue()).commit() ? new JSONObject().put("ok", true) : new JSONObject().put("ok", false).put("message", "persistence-failed");
                            } else {
                                // An accepted result has to carry a version. Otherwise this
                                // exception leaves postMessage, the lock is released by the
                                // synchronized block, and no reply is sent.
                                throw new IllegalArgumentException("Required value was null.");
                            }
                        }
                    }
                    resolveSuccess(callbackId, response);
                    return;
                }
                case "checkNetwork":
                    // Runs on a new thread, so postMessage returns at once and sends no reply
                    // itself.
                    new Thread(new androidx.core.content.res.PageReplyTask(13, this, request)).start();
                    return;
                case "drainClientReports": {
                    String callbackId = request.callbackId;
                    SecureGatewayClient secureGatewayClient = this.dataSource;
                    secureGatewayClient.getClass();
                    // Passes Integer.MAX_VALUE as the limit, so this call sets no cap on how many
                    // reports are taken.
                    JSONObject result = new JSONObject().put("reports", secureGatewayClient.reportQueue.drainMessages(Integer.MAX_VALUE));
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "secureRequest": {
                    // The gateway action is read from the data object and is separate from the
                    // outer bridge action.
                    String requestAction = request.data.optString("action");
                    if (StringUtils.isNullOrBlank(requestAction)) {
                        requestAction = null;
                    }
                    if (requestAction == null) {
                        resolveError(request.callbackId, "缺少 action");
                        return;
                    }
                    JSONObject requestData = request.data.optJSONObject("data");
                    if (requestData == null) {
                        requestData = new JSONObject();
                    }
                    // authRequired defaults to false when it is absent or not a boolean.
                    boolean authRequired = request.data.optBoolean("authRequired", false);
                    // h5Version is read from the nested data, not from the outer object. A value
                    // for which isNullOrBlank holds becomes null.
                    String h5Version = requestData.optString("h5Version");
                    // The request runs on a new thread. SecureRequestTask sends the reply from
                    // that thread.
                    new Thread(new SecureRequestTask(this, requestAction, requestData, authRequired, StringUtils.isNullOrBlank(h5Version) ? null : h5Version, request)).start();
                    return;
                }
                case "setReadingState": {
                    // active defaults to false, and the reply is ok regardless of what the
                    // listener does.
                    this.readingStateListener.invoke(Boolean.valueOf(request.data.optBoolean("active", false)));
                    String callbackId = request.callbackId;
                    JSONObject result = new JSONObject().put("ok", true);
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "toast": {
                    // Duration 0 is Toast.LENGTH_SHORT. A missing message shows an empty toast.
                    Toast.makeText(this.activity, request.data.optString("message"), 0).show();
                    String callbackId = request.callbackId;
                    JSONObject result = new JSONObject().put("ok", true);
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "reloadWebBundle": {
                    // The reload is started before the reply, and the reply is ok whatever the
                    // reload does.
                    this.bundleReloader.invoke();
                    String callbackId = request.callbackId;
                    JSONObject result = new JSONObject().put("ok", true);
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "setNavigationBar": {
                    BridgeCallback bridgeCallback = this.navigationBarSetter;
                    // A missing title is passed on as an empty string.
                    String title = request.data.optString("title");
                    bridgeCallback.invoke(title);
                    String callbackId = request.callbackId;
                    JSONObject result = new JSONObject().put("ok", true);
                    resolveSuccess(callbackId, result);
                    return;
                }
                case "setSystemBarColors": {
                    NavBarConfigSaver barSetter = this.systemBarSetter;
                    String top = request.data.optString("top");
                    String topColor = StringUtils.isNullOrBlank(top) ? null : top;
                    String bottom = request.data.optString("bottom");
                    String bottomColor = StringUtils.isNullOrBlank(bottom) ? null : bottom;
                    String topIcons = request.data.optString("topIcons");
                    String topIconStyle = StringUtils.isNullOrBlank(topIcons) ? null : topIcons;
                    String bottomIcons = request.data.optString("bottomIcons");
                    // Each value for which isNullOrBlank holds becomes null. A null result from the setter
                    // means the input was rejected.
                    Param colors = (Param) barSetter.invoke(topColor, bottomColor, topIconStyle, StringUtils.isNullOrBlank(bottomIcons) ? null : bottomIcons);
                    String callbackId = request.callbackId;
                    if (colors == null) {
                        resolveError(callbackId, "系统栏参数不合法：颜色只收 #RGB / #RRGGBB，图标只收 auto / light / dark");
                        return;
                    }
                    // The reply holds the top and bottom values from the Param the setter
                    // returned.
                    JSONObject result = new JSONObject().put("top", colors.first).put("bottom", colors.second);
                    resolveSuccess(callbackId, result);
                    return;
                }
                // Every action not matched above falls into this switch. An action matched by
                // neither switch drops out to the unknown-method error.
                default:
                    switch (method) {
                        case "copyText": {
                            // getClass throws a NullPointerException if the clipboard service is
                            // unavailable.
                            Object systemService = this.activity.getSystemService("clipboard");
                            systemService.getClass();
                            ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("reader", request.data.optString("text")));
                            String callbackId = request.callbackId;
                            JSONObject result = new JSONObject().put("ok", true);
                            resolveSuccess(callbackId, result);
                            return;
                        }
                        case "openExternalUrl": {
                            String callbackId = request.callbackId;
                            String candidateUrl = request.data.optString("url");
                            String url = null;
                            if (StringUtils.startsWith(candidateUrl, "http://", false) || StringUtils.startsWith(candidateUrl, "https://", false)) {
                                url = candidateUrl;
                            }
                            if (url == null) {
                                resolveError(callbackId, "URL 不合法");
                                return;
                            }
                            // If no app handles the VIEW intent, startActivity throws
                            // ActivityNotFoundException, which leaves postMessage with no reply.
                            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            JSONObject result = new JSONObject().put("ok", true);
                            resolveSuccess(callbackId, result);
                            return;
                        }
                        case "showRewardAd": {
                            // Each reward ad action first checks the host activity. Its
                            // ResultCallback kind picks only the fallback error text: 3 and 0 for
                            // showing, 1 for preload, 2 for load.
                            Activity requireActivity = requireActivity(request.callbackId);
                            if (requireActivity == null) {
                                return;
                            }
                            RewardAdPayload payload = JsonFields.parseRewardAd(request.data);
                            AdxRewardManager adxRewardManager = this.adHost;
                            ResultCallback resultCallback = new ResultCallback(this, request,3);
                            adxRewardManager.getClass();
                            // The RewardLoadTask constructor overload and, where present, the
                            // trailing number select the ad operation. The ad manager runs the
                            // task, and the callback replies when it completes.
                            adxRewardManager.runTask(new RewardLoadTask(adxRewardManager, payload, resultCallback, requireActivity));
                            return;
                        }
                        case "preloadRewardAd": {
                            Activity activity = requireActivity(request.callbackId);
                            if (activity == null) {
                                return;
                            }
                            RewardAdPayload payload = JsonFields.parseRewardAd(request.data);
                            AdxRewardManager adxRewardManager = this.adHost;
                            // Preloading passes only the user id from the parsed payload.
                            String userId = payload.userId;
                            ResultCallback resultCallback = new ResultCallback(this, request,1);
                            adxRewardManager.getClass();
                            adxRewardManager.runTask(new RewardLoadTask(userId, resultCallback, adxRewardManager, activity));
                            return;
                        }
                        case "loadRewardAd": {
                            Activity activity = requireActivity(request.callbackId);
                            if (activity == null) {
                                return;
                            }
                            RewardAdPayload payload = JsonFields.parseRewardAd(request.data);
                            AdxRewardManager adxRewardManager = this.adHost;
                            ResultCallback resultCallback = new ResultCallback(this, request,2);
                            adxRewardManager.getClass();
                            // Loading uses the trailing value 2.
                            adxRewardManager.runTask(new RewardLoadTask(adxRewardManager, activity, payload, resultCallback, 2));
                            return;
                        }
                        case "showLoadedRewardAd": {
                            Activity activity = requireActivity(request.callbackId);
                            if (activity == null) {
                                return;
                            }
                            RewardAdPayload payload = JsonFields.parseRewardAd(request.data);
                            AdxRewardManager adxRewardManager = this.adHost;
                            ResultCallback resultCallback = new ResultCallback(this, request,0);
                            adxRewardManager.getClass();
                            // Showing an already loaded ad uses the trailing value 1.
                            adxRewardManager.runTask(new RewardLoadTask(adxRewardManager, activity, payload, resultCallback, 1));
                            return;
                        }
                        case "appReady": {
                            AppReadyListener readyListener = this.appReadyListener;
                            String webVersion = request.data.optString("webVersion");
                            // webVersion becomes null when blank. h5PaintMs defaults to 0 and is
                            // passed through coerceIn with bounds 0 and 60000, and whiteScreen
                            // defaults to false.
                            readyListener.invoke(StringUtils.isNullOrBlank(webVersion) ? null : webVersion, JsonFields.coerceIn(request.data.optInt("h5PaintMs", 0), 0, 60000), request.data.optBoolean("whiteScreen", false));
                            String callbackId = request.callbackId;
                            JSONObject result = new JSONObject().put("ok", true);
                            resolveSuccess(callbackId, result);
                            return;
                        }
                    }
            }
        }
        List events = Analytics.events;
        // Reached for a null action or a name matched by neither switch. A null callback id means
        // nothing is sent.
        resolveError(request.callbackId, "未知 Bridge 方法");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the checked exception escapes without a
        // declaration. The return type lets callers write throw sneakyThrow(...) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
