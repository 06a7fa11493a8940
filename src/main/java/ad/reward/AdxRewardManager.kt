/*
 * Drives one reward ad for the web bridge. runWhenReady initializes the SDK once from the config,
 * loadReward builds a new ad whose SDK callbacks return through a TargetHolder, and showReward
 * plays it. A single waiting caller lives in pendingCallback, and deliverResult answers it at most
 * once, whether the answer comes from showPendingReward or a timeout task. The config is read
 * through the store's shared cache under its lock, so the store loads it only while that cache is
 * empty.
 */
package ad.reward

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import app.bridge.JsLambda
import app.bridge.ResultCallback
import app.endpoint.AdConfigClient
import com.bazy.adx.BazyAdx
import com.bazy.adx.BazyAdxReward
import com.bazy.adx.domain.BazyAdxPrevDto
import com.bazy.adx.req.BazyAdxRewardRequest
import com.google.gson.internal.bind.TargetHolder
import core.FailedResult
import core.Result
import org.json.JSONObject

/**
 * Tracks SDK initialization, holds at most one reward ad at a time, and keeps a single waiting
 * caller in pendingCallback.
 */
class AdxRewardManager(
    private val application: Application,
    @JvmField val configStore: AdConfigStore,
    val logger: AdConfigClient
) {

    /**
     * Moves from IDLE to INITIALIZING and then to READY or FAILED; nothing shown sets it back, so
     * it is decided once per instance.
     */
    var state: LoadState = LoadState.IDLE

    /**
     * Set by finishInit on failure and cleared on success; FAILED answers carry it.
     */
    private var errorMessage: String? = null

    /**
     * Callers of runWhenReady that arrive while initialization is under way; finishInit empties
     * it.
     */
    @JvmField val pendingCallbacks = mutableListOf<(Result<Unit>) -> Unit>()

    /**
     * Replaced by each loadReward after the old ad is destroyed; showReward and showPendingReward
     * read it.
     */
    @JvmField var rewardAd: BazyAdxReward? = null

    /**
     * The parameters sent with show when a caller gives none.
     */
    private var lastRequest: RewardAdPayload? = null

    private var preloaded = false

    /**
     * The one bridge caller waiting for a reward outcome; deliverResult clears it, and the timeout
     * task checks it.
     */
    @JvmField var pendingCallback: ResultCallback? = null

    /**
     * The request to show for that caller; it is cleared together with pendingCallback.
     */
    @JvmField var pendingRequest: RewardAdPayload? = null

    /**
     * Bound to the main looper; runOnMain posts here when called from other threads.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The latest activity passed to loadReward or showReward.
     */
    @JvmField var activity: Activity? = null

    /**
     * Filled only by runWhenReady; loadReward and preload read through the store's cache without
     * setting this field.
     */
    @JvmField var config: AdConfig? = null

    /**
     * Receives each notifyEvent payload; when it is null, events are built and then dropped.
     */
    @JvmField var listener: JsLambda? = null

    // Counts timed loads; a timeout or readiness answer for an older id is ignored.
    @JvmField var lastLoadId = 0L

    /**
     * READY and FAILED answer at once. INITIALIZING queues the callback. IDLE loads the config
     * once, through the store's cache under its lock, and then initializes.
     */
    fun runWhenReady(callback: (Result<Unit>) -> Unit) {
        when (state) {
            LoadState.READY -> callback(Result.success(Unit))
            LoadState.FAILED -> callback(Result.failure(RewardException(errorMessage ?: "广告SDK初始化失败")))
            LoadState.INITIALIZING -> pendingCallbacks.add(callback)

            LoadState.IDLE -> {
                val cfg = config ?: synchronized(configStore.lock) {
                    // Under the lock, two threads racing here load the config once; the second
                    // finds the cache already filled.
                    configStore.cachedConfig ?: configStore.loadConfig().also { configStore.cachedConfig = it }
                }.also { config = it }

                // A disabled or unconfigured setup still goes through finishInit, so the state
                // becomes FAILED and later calls fail at once without reading the config again.
                if (!cfg.enabled || cfg.appId.isBlank() || cfg.rewardPid.isBlank()) {
                    val err = RewardException("广告未开启或广告位未配置")
                    finishInit(Result.failure(err))
                    // This callback was never queued, so it is answered here; finishInit has just
                    // set errorMessage from err, so the callback carries err's text.
                    callback(Result.failure(RewardException(errorMessage ?: "广告未开启或广告位未配置")))
                    return
                }

                // The state is set before the SDK calls, so a call made during initialization is
                // queued instead of starting a second initialization.
                state = LoadState.INITIALIZING
                // Queued before the SDK calls, so finishInit, which runs just below, answers it
                // along with any reentrant callers.
                pendingCallbacks.add(callback)
                // Any exception from these SDK calls becomes FAILED with its message. The state is
                // never set back to IDLE, so initialization is not retried.
                val result = runCatching {
                    val bazyAdx = BazyAdx.getInstance()
                    bazyAdx.setDebugEnabled(cfg.debug)
                    bazyAdx.initialize(application, cfg.appId)
                    bazyAdx.setAdultContentEnabled(cfg.adultContentEnabled)
                    bazyAdx.setPersonalizedAdvertisingEnabled(cfg.personalizedAdsEnabled)
                }

                // Initialization is synchronous here, so by the time runWhenReady returns the
                // state is READY or FAILED and every queued callback has run.
                result.fold(
                    onSuccess = {
                        finishInit(Result.success(Unit))
                    },
                    onFailure = { error ->
                        finishInit(Result.failure(error))
                    }
                )
            }
        }
    }

    /**
     * Sets the final state and message, then answers every queued caller with the same result, in
     * the order they were queued.
     */
    private fun finishInit(result: Result<Unit>) {
        result.fold(
            onSuccess = {
                state = LoadState.READY
                errorMessage = null
            },
            onFailure = { error ->
                state = LoadState.FAILED
                errorMessage = error.localizedMessage ?: error.toString()
            }
        )
        // The queue is copied and cleared before the callbacks run, so a callback that calls
        // runWhenReady cannot change the list while it is being walked.
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it(result) }
    }

    fun loadReward(activity: Activity, request: RewardAdPayload) {
        // A blank pid in the request falls back to the config's rewardPid. If both are blank, this
        // throws.
        var pid = request.pid
        if (pid.isBlank()) {
            val cfg = config ?: synchronized(configStore.lock) {
                configStore.cachedConfig ?: configStore.loadConfig().also { configStore.cachedConfig = it }
            }
            pid = cfg.rewardPid
        }
        // For example, a blank request pid with config rewardPid r1 loads r1. If both are blank,
        // this throws before the old ad is destroyed, so the previous ad stays in place.
        if (pid.isBlank()) throw RewardException("激励广告位 ID 未配置")

        // The previous ad is destroyed before it is replaced, and any error from destroy is
        // ignored.
        runCatching { rewardAd?.destroy() }

        this.activity = activity

        val userId = request.userId
        // All of the request's fields are copied into a new HashMap for the SDK request.
        val allParams = hashMapOf<String, Any?>().also { it.putAll(request.toMap()) }
        val adxRequest = BazyAdxRewardRequest(pid, userId, allParams)

        // The TargetHolder receives the SDK callbacks and forwards each one to this manager on the
        // main thread.
        val reward = BazyAdxReward(activity, adxRequest, TargetHolder(this))
        // Stored before loading starts, so a callback that arrives during loadRewardAd already
        // finds this ad.
        rewardAd = reward
        lastRequest = request

        // Nothing is returned here; the outcome comes through the holder's callbacks.
        reward.loadRewardAd()
    }

    fun preload(activity: Activity, userId: String): JSONObject {
        val cfg = config ?: synchronized(configStore.lock) {
            configStore.cachedConfig ?: configStore.loadConfig().also { configStore.cachedConfig = it }
        }

        // A skip answers ok true plus a skipped reason, while a real preload answers ok true
        // alone.
        if (!cfg.preloadAtLaunch) return JSONObject().put("ok", true).put("skipped", "预加载未开启")
        // Preloading runs at most once per instance. The flag is set only after preloadAds
        // returns, so a throw leaves it unset.
        if (preloaded) return JSONObject().put("ok", true).put("skipped", "已预加载过")

        // Covers the reward, interstitial and full-screen slots from the config, and tags the
        // reward options with the user id twice, as userId and uid.
        val prevDto = BazyAdxPrevDto.Builder()
            .userId(userId)
            .rewardId(cfg.rewardPid)
            .interstitialId(cfg.interstitialPid)
            .fullScreenId(cfg.fullScreenPid)
            .rewardOptions(hashMapOf<String, Any>("scene" to "member_reward_preload", "userId" to userId, "uid" to userId))
            .build()
        BazyAdx.getInstance().preloadAds(activity, prevDto)
        preloaded = true
        return JSONObject().put("ok", true)
    }

    fun showReward(activity: Activity, request: RewardAdPayload?): JSONObject {
        this.activity = activity
        if (request != null) lastRequest = request

        // activity and lastRequest are updated even when this throws.
        val ad = rewardAd ?: throw RewardException("广告尚未加载完成")
        if (!ad.isReady()) throw RewardException("广告尚未加载完成")

        // When the request is null, the parameters of the last loaded or shown request are reused.
        val params = lastRequest?.let { HashMap(it.toMap()) }
        // params is null when no request was ever given.
        ad.show(activity, params)
        // rewardGranted is always false here; only the start of playback is reported.
        return JSONObject()
            .put("ok", true)
            .put("rewardGranted", false)
            .put("message", "广告已开始播放")
    }

    // Shows the ad for a waiting caller once it is ready and hands over the outcome.
    fun showPendingReward(activity: Activity) {
        // Returns quietly when nothing is waiting or the ad is not ready, and leaves
        // pendingCallback in place.
        if (pendingCallback == null) return
        val ad = rewardAd ?: return
        if (!ad.isReady()) return

        // An error from showReward becomes a FailedResult, so once show is attempted the waiting
        // caller always gets an answer.
        val result = runCatching {
            showReward(activity, pendingRequest)
        }
        result.onSuccess { deliverResult(it) }
        result.onFailure { deliverResult(FailedResult(it)) }
    }

    fun deliverResult(result: Any?) {
        val cb = pendingCallback ?: return
        // The callback is cleared before it is invoked, so each waiting caller gets at most one
        // result.
        pendingCallback = null
        pendingRequest = null
        // The callback receives either the JSONObject from showReward or a FailedResult wrapping
        // the error.
        cb(Result<JSONObject>(result))
    }

    // Runs the action directly on the main thread, otherwise posts it there.
    fun runOnMain(action: () -> Any?) {
        // An action run directly completes before runOnMain returns; a posted one runs later, in
        // post order, and its return value is discarded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        mainHandler.post { action() }
    }

    // Bridge work arrives on the bridge thread; it runs on the main thread.
    fun runTask(task: () -> Any?) = runOnMain(task)

    fun notifyEvent(name: String, pid: String? = null, message: String? = null, code: String? = null) {
        // name is always sent, even when it is blank.
        val params = JSONObject().put("name", name)
        // Blank pid and message values are left out, but an empty code is still sent.
        if (pid != null && !pid.isBlank()) params.put("pid", pid)
        if (message != null && !message.isBlank()) params.put("message", message)
        if (code != null) params.put("code", code)
        listener?.invoke(params)
    }
}
