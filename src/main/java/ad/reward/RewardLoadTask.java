package ad.reward;

import android.app.Activity;
import android.os.Handler;

import app.bridge.ResultCallback;

import com.sigmob.sdk.videoplayer.DelayedTask;

import core.FailedResult;
import core.Ok;
import core.Result;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import text.StringUtils;

/**
 * Deferred bridge work chosen by kind. This constructor always selects the timed load in the
 * default branch.
 */
public final class RewardLoadTask implements Function0 {
    public final int kind;
    public final AdxRewardManager owner;
    public final Activity activity;
    public final Object payload;
    public final Function1 callback;

    public RewardLoadTask(AdxRewardManager adxRewardManager, RewardAdPayload rewardAdPayload, ResultCallback resultCallback, Activity activity) {
        this.kind = 3;
        this.owner = adxRewardManager;
        this.payload = rewardAdPayload;
        this.callback = resultCallback;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String userId = (String) this.payload;
                ResultCallback resultCallback = (ResultCallback) this.callback;
                AdxRewardManager adxRewardManager = this.owner;
                Activity activity = this.activity;
                // A user id that is empty after trimming fails at once, without waiting for the
                // SDK.
                String trimmedUserId = StringUtils.trim(userId).toString();
                if (trimmedUserId.length() == 0) {
                    RewardException rewardException = new RewardException("未登录，跳过广告预加载");
                    FailedResult failedResult = new FailedResult(rewardException);
                    resultCallback.invoke(new Result(failedResult));
                } else {
                    // The trimmed id, not the raw one, is passed on to preload.
                    adxRewardManager.runWhenReady(new RewardBridgeCall(adxRewardManager, activity, trimmedUserId, resultCallback, 1));
                }
                return Ok.INSTANCE;
            case 1:
                AdxRewardManager adxRewardManager2 = this.owner;
                Activity activity2 = this.activity;
                RewardAdPayload rewardAdPayload2 = (RewardAdPayload) this.payload;
                ResultCallback resultCallback2 = (ResultCallback) this.callback;
                Object outcome;
                try {
                    // Show errors are wrapped, so the callback always gets a Result and nothing is
                    // thrown from here.
                    outcome = adxRewardManager2.showReward(activity2, rewardAdPayload2);
                } catch (Throwable error) {
                    outcome = new FailedResult(error);
                }
                Throwable showError = Result.exceptionOf(outcome);
                if (showError == null) {
                    JSONObject jsonResult = (JSONObject) outcome;
                    resultCallback2.invoke(new Result(jsonResult));
                } else {
                    FailedResult failedResult2 = new FailedResult(showError);
                    resultCallback2.invoke(new Result(failedResult2));
                }
                return Ok.INSTANCE;
            case 2:
                AdxRewardManager adxRewardManager3 = this.owner;
                Activity activity3 = this.activity;
                RewardAdPayload rewardAdPayload3 = (RewardAdPayload) this.payload;
                ResultCallback resultCallback3 = (ResultCallback) this.callback;
                // Kind 2 defers the load until readiness is known. It is handled by
                // RewardBridgeCall kind 0.
                adxRewardManager3.runWhenReady(new RewardBridgeCall(adxRewardManager3, activity3, rewardAdPayload3, resultCallback3, 0));
                return Ok.INSTANCE;
            default:
                AdxRewardManager adxRewardManager4 = this.owner;
                RewardAdPayload rewardAdPayload4 = (RewardAdPayload) this.payload;
                ResultCallback resultCallback4 = (ResultCallback) this.callback;
                Activity activity4 = this.activity;
                // preloadTime doubles as a load counter. If it is 4, this load gets id 5, and
                // handlers holding older ids see that a newer load has replaced them.
                long loadId = adxRewardManager4.preloadTime + 1;
                adxRewardManager4.preloadTime = loadId;
                // The request and its callback are stored as the single pending load. Readiness
                // handling checks pendingCallback before it continues.
                adxRewardManager4.pendingRequest = rewardAdPayload4;
                adxRewardManager4.pendingCallback = resultCallback4;
                // Schedules the load timeout, then loads once the SDK is ready.
                Handler handler = adxRewardManager4.mainHandler;
                Runnable timeoutTask = new DelayedTask(1, loadId, adxRewardManager4);
                // Config resolution order: the manager's own config first, then the store's cache,
                // and finally a load from preferences.
                AdConfig adConfig = adxRewardManager4.config;
                if (adConfig == null) {
                    AdConfigStore adConfigStore = adxRewardManager4.configStore;
                    synchronized (adConfigStore.lock) {
                        adConfig = adConfigStore.cachedConfig;
                        // Rechecked under the lock so concurrent loads parse the stored config
                        // only once.
                        if (adConfig == null) {
                            adConfig = adConfigStore.loadConfig();
                            adConfigStore.cachedConfig = adConfig;
                        }
                    }
                }
                // The delay is posted before readiness is requested, so it runs even if readiness
                // never arrives.
                handler.postDelayed(timeoutTask, adConfig.getLoadTimeoutMillis());
                adxRewardManager4.runWhenReady(new RewardReadyHandler(adxRewardManager4, loadId, activity4, rewardAdPayload4));
                return Ok.INSTANCE;
        }
    }

    /**
     * Generic constructor; kind selects the branch in invoke.
     */
    public RewardLoadTask(AdxRewardManager adxRewardManager, Activity activity, RewardAdPayload rewardAdPayload, Function1 function1, int kind) {
        this.kind = kind;
        this.owner = adxRewardManager;
        this.activity = activity;
        this.payload = rewardAdPayload;
        this.callback = function1;
    }

    /**
     * Always selects kind 0, the preload that checks the user id first.
     */
    public RewardLoadTask(String userId, ResultCallback resultCallback, AdxRewardManager adxRewardManager, Activity activity) {
        this.kind = 0;
        this.payload = userId;
        this.callback = resultCallback;
        this.owner = adxRewardManager;
        this.activity = activity;
    }
}
