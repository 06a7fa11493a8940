/*
 * Starts reward-ad work by kind. Kind 0 preloads for a user id. Kind 1 shows the reward at once.
 * Kind 2 loads after readiness without tracking. Any other kind, which the payload-and-callback
 * constructor sets, starts a tracked load with a timeout. Every path reports through a
 * ResultCallback, either directly or via RewardBridgeCall or RewardReadyHandler.
 */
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
                // An id that is empty or only whitespace counts as not logged in: the caller fails
                // at once and runWhenReady is never called.
                String trimmedUserId = StringUtils.trim(userId).toString();
                if (trimmedUserId.length() == 0) {
                    resultCallback.invoke(new Result(new FailedResult(new RewardException("未登录，跳过广告预加载"))));
                } else {
                    this.owner.runWhenReady(new RewardBridgeCall(this.owner, this.activity, trimmedUserId, resultCallback, 1));
                }
                return Ok.INSTANCE;
            case 1:
                ResultCallback showCallback = (ResultCallback) this.callback;
                Object outcome;
                try {
                    // showReward's result goes back as a JSONObject, and any thrown error becomes
                    // a FailedResult.
                    outcome = this.owner.showReward(this.activity, (RewardAdPayload) this.payload);
                } catch (Throwable error) {
                    outcome = new FailedResult(error);
                }
                Throwable showError = Result.exceptionOf(outcome);
                if (showError == null) {
                    showCallback.invoke(new Result((JSONObject) outcome));
                } else {
                    showCallback.invoke(new Result(new FailedResult(showError)));
                }
                return Ok.INSTANCE;
            case 2:
                // Unlike the default kind, this path takes no load id, sets no pending state and
                // schedules no timeout.
                this.owner.runWhenReady(new RewardBridgeCall(this.owner, this.activity, (RewardAdPayload) this.payload, (ResultCallback) this.callback, 0));
                return Ok.INSTANCE;
            default:
                AdxRewardManager manager = this.owner;
                RewardAdPayload loadPayload = (RewardAdPayload) this.payload;
                // Each load takes the next id: if lastLoadId is 4, this load gets id 5, and
                // handlers holding older ids see that a newer load has replaced them.
                long loadId = manager.lastLoadId + 1;
                manager.lastLoadId = loadId;
                // The pending request and callback are replaced, which is what RewardReadyHandler
                // checks and what the later result is delivered to.
                manager.pendingRequest = loadPayload;
                manager.pendingCallback = (ResultCallback) this.callback;
                // Schedules the load timeout, then loads once the SDK is ready.
                Handler handler = manager.mainHandler;
                Runnable timeoutTask = new DelayedTask(1, loadId, manager);
                // manager.config wins when it is set. Otherwise the store's cached config is used,
                // or read from preferences once, with a second check under the lock so that only
                // one caller loads it.
                AdConfig adConfig = manager.config;
                if (adConfig == null) {
                    AdConfigStore adConfigStore = manager.configStore;
                    synchronized (adConfigStore.lock) {
                        adConfig = adConfigStore.cachedConfig;
                        if (adConfig == null) {
                            adConfig = adConfigStore.loadConfig();
                            adConfigStore.cachedConfig = adConfig;
                        }
                    }
                }
                // The timeout is scheduled before readiness is awaited, so it also covers slow SDK
                // initialization.
                handler.postDelayed(timeoutTask, adConfig.getLoadTimeoutMillis());
                manager.runWhenReady(new RewardReadyHandler(manager, loadId, this.activity, loadPayload));
                return Ok.INSTANCE;
        }
    }

    /**
     * Used for kinds 1 and 2, with payload a RewardAdPayload.
     */
    public RewardLoadTask(AdxRewardManager adxRewardManager, Activity activity, RewardAdPayload rewardAdPayload, Function1 function1, int kind) {
        this.kind = kind;
        this.owner = adxRewardManager;
        this.activity = activity;
        this.payload = rewardAdPayload;
        this.callback = function1;
    }

    /**
     * Always kind 0, with payload the raw user id.
     */
    public RewardLoadTask(String userId, ResultCallback resultCallback, AdxRewardManager adxRewardManager, Activity activity) {
        this.kind = 0;
        this.payload = userId;
        this.callback = resultCallback;
        this.owner = adxRewardManager;
        this.activity = activity;
    }
}
