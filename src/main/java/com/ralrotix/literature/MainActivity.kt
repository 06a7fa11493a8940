/*
 * Hosts a downloaded or built-in web bundle in one full-screen WebView and connects it to native
 * services. onCreate builds the bundle store, gateway client, heartbeat, ad config and reward
 * manager, installs the JavaScript bridge and records environment checks. It then asks the bundle
 * manager for a bundle and passes it to loadBundle. loadBundle tags the gateway and heartbeat with
 * the bundle version and arms an 8-second timeout task; when a pending bundle's entry file is
 * missing, rollbackPendingBundle rewrites the manifest and loads again. Launch and hot-update
 * results are queued on the gateway client and flushed at once. onStart and onStop pair up
 * heartbeat start and stop with a task posted after 60 seconds, and onDestroy clears the handler,
 * dialogs, reward SDK and WebView.
 */
package com.ralrotix.literature

import analytics.LaunchTimer
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.bridge.JsBridge
import com.nlyx.shop.by.R
import com.ss.android.downloadlib.activity.WebSocketConnectCallback
import com.ralrotix.literature.security.NativeSecurityBridge
import app.endpoint.AdConfigClient
import app.endpoint.ApiEnvironment
import app.endpoint.HeartbeatClient
import app.endpoint.SecureGatewayClient
import app.filesystem.SystemFileSystem
import flags.FeatureFlags
import flags.PackageGuard
import app.oauth.H5BundleManager
import org.json.JSONObject
import ad.reward.AdConfigStore
import ad.reward.AdxRewardManager
import ad.reward.LoadState
import ad.reward.RewardEventTask
import task.TaskRunnable
import web.ActivityCallback
import app.web.ActivityProvider
import web.AppReadyListener
import app.web.BundleSource
import app.web.ConfigFetchTask
import app.web.JsValueCallback
import app.web.LaunchBundle
import app.web.NavBarConfigSaver
import app.web.SystemBarsController
import web.WebShellClient
import webview.WebSettingsHelper
import java.io.File
import java.net.URI

/**
 * The lateinit services are assigned in onCreate, and other methods use them. onBackPressed and
 * onDestroy check isInitialized first, so they still work if onCreate never assigned them.
 */
class MainActivity : Activity() {
    lateinit var webView: WebView
    lateinit var bundleManager: H5BundleManager
    lateinit var clientHeartbeat: HeartbeatClient
    /**
     * Every delayed task runs on the main looper through this handler. onDestroy cancels all of
     * them with a null token.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Wraps whichever view becomes the content, the WebView or the error text, before
     * setContentView.
     */
    @JvmField
    val contentWrapper = SystemBarsController(this)
    lateinit var secureClient: SecureGatewayClient
    lateinit var adConfigStore: AdConfigStore
    lateinit var adConfigService: AdConfigClient
    lateinit var rewardAdBridge: AdxRewardManager

    @JvmField
    var pendingBundle: LaunchBundle? = null

    @JvmField
    var loadingDialog: AlertDialog? = null
    @JvmField
    var errorDialog: AlertDialog? = null
    /**
     * While this is true, onBackPressed returns at once. It is set before the page is asked, so
     * quick repeated presses send only one query.
     */
    @JvmField
    var backPressHandled = false
    /**
     * Non-null only after a PENDING bundle has been loaded. reportHotUpdate uses it as a one-shot
     * guard.
     */
    var pendingReloadUrl: String? = null

    /**
     * Clearing the field before queueing lets only the first result per pending load go out.
     * Example: loading pending "1.2" sets the field, reportHotUpdate(true) queues
     * {"type":"hotupdate","ok":true}, and any later call does nothing until the next pending load.
     */
    fun reportHotUpdate(ok: Boolean) {
        if (pendingReloadUrl == null) return
        pendingReloadUrl = null
        secureClient.reportQueue.addMessage(JSONObject().put("type", "hotupdate").put("ok", ok))
        secureClient.flushReports()
    }
    @JvmField
    var currentBundle: LaunchBundle? = null
    /**
     * Posted 8 seconds after each load. loadBundle removes any earlier copy first, so only the
     * latest load's timer runs.
     */
    val loadTimeoutTask = ConfigFetchTask(this, 2)
    /**
     * Posted 60 seconds after onStart and removed in onStop.
     */
    val heartbeatTask = TaskRunnable(this, 3)
    /**
     * onStart runs every time the activity becomes visible. These flags make startWorkerThreads
     * launch each thread once per activity instance.
     */
    var secondaryThreadStarted = false
    var primaryThreadStarted = false
    var lastEventTime = 0L
    fun loadBundle(bundle: LaunchBundle) {
        currentBundle = bundle
        // The tag is the trimmed version, or null when the version is null or blank. Example: "
        // 1.4 " gives "1.4", and "  " gives null.
        secureClient.pendingTag = bundle.version?.trim()?.takeIf { it.isNotEmpty() }
        if (bundle.kind == BundleSource.PENDING) {
            pendingReloadUrl = bundle.version
        }
        // 心跳上报业务版本号
        val heartbeat = clientHeartbeat
        // A blank version leaves the heartbeat's previous appVersion in place. Longer versions are
        // cut to 64 characters.
        bundle.version?.trim()?.takeIf { it.isNotEmpty() }?.let {
            heartbeat.appVersion = it.take(64)
        }
        Log.i("RalrotixWebShell", "Loading H5 bundle: ${bundle.kind} ${bundle.version}")
        // Built-in bundles skip the check. Any other bundle needs an entryUrl that parses as a
        // file URI naming an existing file. A malformed URI, a non-file scheme or any exception
        // counts as missing.
        val entryFileExists = bundle.kind == BundleSource.BUILT_IN || runCatching { File(URI(bundle.entryUrl)).exists() }.getOrDefault(false)
        if (!entryFileExists) {
            // A missing pending bundle falls back through rollback. Any other missing bundle shows
            // the error screen, and no load or timeout is started.
            if (bundle.kind == BundleSource.PENDING) {
                rollbackPendingBundle()
            } else {
                showLaunchError(IllegalStateException("H5 入口文件缺失"))
            }
            return
        }
        webView.loadUrl(bundle.entryUrl)
        // Remove before post, so reloading within 8 seconds restarts the timer rather than
        // stacking two.
        mainHandler.removeCallbacks(loadTimeoutTask)
        mainHandler.postDelayed(loadTimeoutTask, 8000L)
    }

    /**
     * The compare-and-set makes the report once per process, and the first caller wins. If the
     * error screen reports whiteScreen=true with 0 ms first, a later success report is dropped.
     * costMs is clamped to 0..60000, so a start at 1000 and now at 4500 gives 3500, and 70 s
     * elapsed gives 60000.
     */
    fun reportLaunch(h5PaintMs: Int, whiteScreen: Boolean) {
        if (!LaunchTimer.reported.compareAndSet(false, true)) return
        val costMs = (SystemClock.elapsedRealtime() - LaunchTimer.startTime).coerceIn(0L, 60000L).toInt()
        val v = JSONObject()
            .put("type", "launch")
            .put("costMs", costMs.coerceIn(0, 60000))
            .put("h5PaintMs", h5PaintMs.coerceIn(0, 60000))
            .put("whiteScreen", whiteScreen)
        secureClient.reportQueue.addMessage(v)
        secureClient.flushReports()
    }

    /**
     * The order matters. The failure is reported first, while pendingReloadUrl is still set, and
     * then the dialog and pending bundle are cleared. Next, the pending version's directory under
     * the store's lock is deleted. The manifest is saved keeping stableVersion, or falling back to
     * lastGoodVersion, with pendingVersion cleared. Finally a bundle is prepared and loaded again.
     * Example: stable=null, lastGood="3", pending="4" deletes versions/4 and saves stable="3",
     * pending=null. Any exception shows the error screen.
     */
    fun rollbackPendingBundle() {
        Log.w("RalrotixWebShell", "Rollback pending H5 bundle")
        reportHotUpdate(false)
        pendingBundle = null
        loadingDialog?.dismiss()
        loadingDialog = null
        // 热更失败，回滚待热更版本
        runCatching {
            // This expects bundleManager.second to be a WebSocketConnectCallback. Its lock is used
            // as the versions directory.
            val store = bundleManager.second as WebSocketConnectCallback
            val manifest = store.loadVersionInfo()
            manifest.pendingVersion?.let {
                val versionDir = File(store.lock as File, it)
                versionDir.deleteRecursively()
            }
            store.saveVersionInfo(manifest.copy(stableVersion = manifest.stableVersion ?: manifest.lastGoodVersion, pendingVersion = null))
            bundleManager.prepareBundle()
        }.onSuccess(::loadBundle).onFailure(::showLaunchError)
    }

    /** The start-up ad-config check: a changed appId or reward pid re-initialises the reward SDK. */
    fun onRewardConfigChecked(changed: Boolean) {
        if (!changed) return
        // The manager forgets the config it was set up with, keeping the page's listener and any
        // waiting caller, and sets the SDK up again from the saved config.
        rewardAdBridge.runOnMain {
            rewardAdBridge.config = null
            rewardAdBridge.state = LoadState.IDLE
            // onCreate posts this same task, with argument 1, for the first SDK setup.
            RewardEventTask(rewardAdBridge, 1).invoke()
        }
    }

    fun startWorkerThreads() {
        // 两个后台任务各只启动一次
        if (!primaryThreadStarted) {
            primaryThreadStarted = true
            Thread(ConfigFetchTask(this, 0)).start()
        }
        if (!secondaryThreadStarted) {
            secondaryThreadStarted = true
            Thread(ConfigFetchTask(this, 1)).start()
        }
    }

    /**
     * Reports the launch as a white screen with 0 ms paint, which has effect only if nothing was
     * reported yet. It then replaces the whole content with centred text. The WebView is detached
     * but stays alive until onDestroy.
     */
    fun showLaunchError(error: Throwable) {
        reportLaunch(0, true)
        val view = TextView(this).apply {
            text = "${getString(R.string.app_name)}启动失败\n${error.localizedMessage ?: error}"
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            textSize = 15f
            setPadding(32, 32, 32, 32)
        }
        setContentView(contentWrapper.wrapContent(view))
    }

    override fun onBackPressed() {
        if (backPressHandled) return
        // Back pressed before onCreate assigned the WebView simply closes the activity.
        if (!this::webView.isInitialized) {
            finish()
            return
        }
        backPressHandled = true
        // The script asks the page's global handler first, then the bridge method. It yields true
        // only for a strict true return, and exceptions count as false. evaluateJavascript
        // delivers the result to JsValueCallback as a JSON string.
        webView.evaluateJavascript(
            """
            (function() {
                try {
                    if (typeof window.__RalrotixHandleNativeBack === 'function' && window.__RalrotixHandleNativeBack() === true) {
                        return true;
                    }
                    if (
                        window.RalrotixBridge &&
                        typeof window.RalrotixBridge.handleNativeBack === 'function' &&
                        window.RalrotixBridge.handleNativeBack() === true
                    ) {
                        return true;
                    }
                } catch (error) {}
                return false;
            })();
        """,
            JsValueCallback(this) as android.webkit.ValueCallback<String>
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Version directories live under ralrotix_web/versions and the manifest in
        // ralrotix_web/manifest.json. rollbackPendingBundle deletes inside the versions directory.
        val baseDir = File(filesDir, "ralrotix_web")
        val bundleStore = WebSocketConnectCallback().apply {
            lock = File(baseDir, "versions")
            storage = File(baseDir, "manifest.json")
        }
        // Created first, because the crash check below queues into its report queue and the later
        // clients take it as a dependency.
        secureClient = SecureGatewayClient(this, ApiEnvironment.INSTANCE)

        // 崩溃检测：REASON_CRASH/REASON_CRASH_NATIVE 视为崩溃；watermark 只认新事件。仅 API 30+ 有该 API
        run {
            val prefs = applicationContext.getSharedPreferences("client_health", Context.MODE_PRIVATE)
            val previousCrashFlag = prefs.getBoolean("pending_crash", false)
            val watermark = prefs.getLong("last_observed_exit", 0L)
            var maxNewExitTs = watermark
            var crashedSinceLastRun = false
            // Only the latest exit record is read, and only on API 30+. Example: watermark 1000
            // and a crash exit at 1500 mark a crash and move the watermark to 1500. The next
            // launch skips that record because 1500 ≤ 1500. Below API 30 only the stored flag
            // counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val exits = runCatching {
                    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getHistoricalProcessExitReasons(packageName, 0, 1)
                }.getOrDefault(emptyList())
                for (info in exits) {
                    if (info.timestamp <= watermark) continue
                    maxNewExitTs = maxOf(maxNewExitTs, info.timestamp)
                    if (info.reason == ApplicationExitInfo.REASON_CRASH || info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        crashedSinceLastRun = true
                    }
                }
            }
            // commit writes synchronously, so the old flag and the new watermark are stored before
            // the rest of start-up runs.
            prefs.edit()
                .remove("pending_crash")   // 本次启动就地消费旧标志
                .putLong("last_observed_exit", maxNewExitTs)
                .commit()                   // 同步落盘
            // Either source queues a single crash message. The message is only queued here and is
            // not flushed.
            if (previousCrashFlag || crashedSinceLastRun) {
                secureClient.reportQueue.addMessage(JSONObject().put("type", "crash"))
            }
        }

        clientHeartbeat = HeartbeatClient(this, secureClient)
        // 广告配置
        adConfigStore = AdConfigStore(this)
        adConfigService = AdConfigClient(ApiEnvironment.INSTANCE, secureClient, 0)
        rewardAdBridge = AdxRewardManager(application, adConfigStore, adConfigService)
        // First reward SDK setup. onRewardConfigChecked repeats this task after clearing config
        // and state.
        rewardAdBridge.runOnMain(RewardEventTask(rewardAdBridge, 1))
        bundleManager = H5BundleManager(
            this,
            bundleStore,
            SystemFileSystem(SystemFileSystem(3)),
            AdConfigClient(ApiEnvironment.INSTANCE, secureClient, 1)
        )

        // File access stays on so file: entry URLs load. File pages cannot read other files or
        // other origins through file-URL access. The extra hardening applies only on API 26+.
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.allowFileAccess = true
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.mediaPlaybackRequiresUserGesture = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebSettingsHelper.applyHardening(settings)
            }
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        val bridge = JsBridge(
            this,
            secureClient,
            rewardAdBridge,
            ActivityProvider(this, 0),
            ActivityProvider(this, 1),
            AppReadyListener(this),
            ActivityCallback(this, 1),
            ActivityProvider(this, 2),
            ActivityCallback(this, 2),
            NavBarConfigSaver(this),
        )
        // The page reaches the bridge object as window.RalrotixNative. Every bridge method in the
        // script below posts through it.
        webView.addJavascriptInterface(bridge, "RalrotixNative")
        // Without document-start support, or when adding the script fails, the bridge is injected
        // from the page client instead. The script returns early when window.RalrotixBridge already
        // exists, so a double injection changes nothing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            runCatching {
                // Each call stores its promise's resolve and reject under an id "cb_<time>_<random
                // hex>". It then posts {callbackId, action, data} as JSON. The native side answers
                // with __RalrotixBridgeResolve(id, {ok, result or error}), which deletes the
                // entry, so unknown or repeated ids are ignored. updateApiEndpoints sends its
                // payload as a JSON string under "payload". The origin set "*" applies the script
                // to every origin.
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    "(function () {\n  if (window.RalrotixBridge) { return; }\n  var callbacks = {};\n\n  window.__RalrotixBridgeResolve = function (callbackId, payload) {\n    var pair = callbacks[callbackId];\n    if (!pair) { return; }\n    delete callbacks[callbackId];\n    if (payload.ok) {\n      pair.resolve(payload.result);\n    } else {\n      pair.reject(new Error(payload.error || \"Native bridge error\"));\n    }\n  };\n\n  window.__RalrotixRewardAdEvent = function (payload) {\n    if (window.RalrotixBridge && typeof window.RalrotixBridge.onRewardAdEvent === \"function\") {\n      window.RalrotixBridge.onRewardAdEvent(payload || {});\n    }\n  };\n\n  function callNative(action, data) {\n    var callbackId = \"cb_\" + Date.now() + \"_\" + Math.random().toString(16).slice(2);\n    return new Promise(function (resolve, reject) {\n      callbacks[callbackId] = { resolve: resolve, reject: reject };\n      window.RalrotixNative.postMessage(JSON.stringify({\n        callbackId: callbackId,\n        action: action,\n        data: data || {}\n      }));\n    });\n  }\n\n  window.RalrotixBridge = {\n    appReady: function (payload) { return callNative(\"appReady\", payload || {}); },\n    getAppInfo: function () { return callNative(\"getAppInfo\", {}); },\n    getDeviceInfo: function () { return callNative(\"getDeviceInfo\", {}); },\n    secureRequest: function (payload) { return callNative(\"secureRequest\", payload || {}); },\n    drainClientReports: function () { return callNative(\"drainClientReports\", {}); },\n    setReadingState: function (payload) { return callNative(\"setReadingState\", payload || {}); },\n    getNetworkStatus: function () { return callNative(\"getNetworkStatus\", {}); },\n    checkNetwork: function (payload) { return callNative(\"checkNetwork\", payload || {}); },\n    selectNetworkNode: function (payload) { return callNative(\"selectNetworkNode\", payload || {}); },\n    updateApiEndpoints: function (payload) { return callNative(\"updateApiEndpoints\", { payload: JSON.stringify(payload || {}) }); },\n    showRewardAd: function (payload) { return callNative(\"showRewardAd\", payload || {}); },\n    preloadRewardAd: function (payload) { return callNative(\"preloadRewardAd\", payload || {}); },\n    loadRewardAd: function (payload) { return callNative(\"loadRewardAd\", payload || {}); },\n    showLoadedRewardAd: function (payload) { return callNative(\"showLoadedRewardAd\", payload || {}); },\n    openExternalUrl: function (payload) { return callNative(\"openExternalUrl\", payload || {}); },\n    copyText: function (payload) { return callNative(\"copyText\", payload || {}); },\n    setNavigationBar: function (payload) { return callNative(\"setNavigationBar\", payload || {}); },\n    setSystemBarColors: function (payload) { return callNative(\"setSystemBarColors\", payload || {}); },\n    toast: function (payload) { return callNative(\"toast\", payload || {}); },\n    reloadWebBundle: function () { return callNative(\"reloadWebBundle\", {}); }\n  };\n})();",
                    setOf("*")
                )
            }.onFailure { error ->
                Log.w("RalrotixWebShell", "addDocumentStartJavaScript 不可用，改由 onPageStarted 注入", error)
            }
        }
        // 模拟器检测 (n-02)
        val hookNativeHit = runCatching { NativeSecurityBridge.INSTANCE.isEmulator() }.getOrDefault(false)
        FeatureFlags.record(2, "n-02", hookNativeHit)

        // 数据目录与包名不匹配检测 (k-09)
        run {
            // True only when the data directory starts with PackageGuard.EXPECTED_PACKAGE and its
            // last path segment differs from packageName. A null dataDir becomes "" and gives
            // false.
            val mismatch = runCatching {
                val actual = applicationInfo.dataDir ?: ""
                actual.startsWith(PackageGuard.EXPECTED_PACKAGE) &&
                    File(actual).name != packageName
            }.getOrDefault(false)
            FeatureFlags.record(256, "k-09", mismatch)
        }

        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        webView.webViewClient = WebShellClient(this, 1)
        setContentView(contentWrapper.wrapContent(webView))
        // This is the same prepare-then-load path that rollbackPendingBundle uses, with failures
        // going to the error screen.
        runCatching { bundleManager.prepareBundle() }
            .onSuccess(::loadBundle)
            .onFailure(::showLaunchError)
    }

    override fun onDestroy() {
        // Cancels the load timeout and the heartbeat task, along with anything else posted to this
        // handler.
        mainHandler.removeCallbacksAndMessages(null)
        loadingDialog?.dismiss()
        loadingDialog = null
        errorDialog?.dismiss()
        errorDialog = null
        if (this::clientHeartbeat.isInitialized) {
            clientHeartbeat.release()
        }
        if (this::rewardAdBridge.isInitialized) {
            // Posts RewardEventTask with 0 through runOnMain. The WebView is destroyed afterwards.
            rewardAdBridge.runOnMain(RewardEventTask(rewardAdBridge, 0))
        }
        if (this::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // 入侵检测：Debugger(k-03) + Tracer(n-04)
        val debuggerHit = runCatching {
            // These checks run on every start. An exception from any check counts as false.
            Debug.isDebuggerConnected() || Debug.waitingForDebugger() ||
                runCatching { NativeSecurityBridge.INSTANCE.hasTracer() }.getOrDefault(false)
        }.getOrDefault(false)
        FeatureFlags.record(4, "k-03", debuggerHit)
        FeatureFlags.record(8, "n-04",
            runCatching { NativeSecurityBridge.INSTANCE.hasInjectionTrace() }.getOrDefault(false))
        // This call has no isInitialized guard, so it relies on onCreate having assigned the
        // heartbeat.
        clientHeartbeat.start()
        // Removing the task before posting it again keeps repeated starts from queueing two
        // heartbeat tasks.
        mainHandler.removeCallbacks(heartbeatTask)
        startWorkerThreads()

        mainHandler.postDelayed(heartbeatTask, 60000L)
    }

    override fun onStop() {
        // Mirrors onStart. The delayed task is dropped and the heartbeat stops while the activity
        // is not visible.
        mainHandler.removeCallbacks(heartbeatTask)
        if (this::clientHeartbeat.isInitialized) {
            clientHeartbeat.stop()
        }
        super.onStop()
    }
}
