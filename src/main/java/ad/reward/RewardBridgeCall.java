package ad.reward;

import android.app.Activity;

import app.bridge.ResultCallback;

import core.FailedResult;
import core.Ok;
import core.Result;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Continues a bridge request after runWhenReady reports its outcome, and answers the request's
 * callback exactly once on every path.
 */
public final class RewardBridgeCall implements Function1 {
    public final int kind;
    public final AdxRewardManager owner;
    public final Activity activity;
    public final Object payload;
    public final Function1 callback;

    public RewardBridgeCall(AdxRewardManager adxRewardManager, Activity activity, Object payload, Function1 function1, int kind) {
        this.kind = kind;
        this.owner = adxRewardManager;
        this.activity = activity;
        this.payload = payload;
        this.callback = function1;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Object outcome;
        switch (this.kind) {
            // Kind 0 loads the reward ad for the payload and answers {"ok": true}. The payload
            // must be a RewardAdPayload and the callback a ResultCallback.
            case 0:
                AdxRewardManager adxRewardManager = this.owner;
                Activity activity = this.activity;
                RewardAdPayload rewardAdPayload = (RewardAdPayload) this.payload;
                ResultCallback resultCallback = (ResultCallback) this.callback;
                Throwable readyError = Result.exceptionOf(((Result) obj).value);
                // If the SDK failed to become ready, that error goes straight to the callback and
                // nothing is loaded.
                if (readyError == null) {
                    try {
                        adxRewardManager.loadReward(activity, rewardAdPayload);
                        outcome = new JSONObject().put("ok", true);
                    } catch (Throwable error) {
                        // Load errors become a FailedResult instead of escaping to the readiness
                        // caller.
                        outcome = new FailedResult(error);
                    }
                    Throwable loadError = Result.exceptionOf(outcome);
                    if (loadError == null) {
                        JSONObject jsonResult = (JSONObject) outcome;
                        resultCallback.invoke(new Result(jsonResult));
                    } else {
                        FailedResult failedResult = new FailedResult(loadError);
                        resultCallback.invoke(new Result(failedResult));
                    }
                } else {
                    FailedResult failedResult2 = new FailedResult(readyError);
                    resultCallback.invoke(new Result(failedResult2));
                }
                return Ok.INSTANCE;
            // Every other kind preloads for the user id held in payload. preload must return a
            // JSONObject on success, because it is cast before reaching the callback.
            default:
                AdxRewardManager adxRewardManager2 = this.owner;
                Activity activity2 = this.activity;
                String userId = (String) this.payload;
                ResultCallback resultCallback2 = (ResultCallback) this.callback;
                Throwable readyError2 = Result.exceptionOf(((Result) obj).value);
                if (readyError2 == null) {
                    try {
                        outcome = adxRewardManager2.preload(activity2, userId);
                    } catch (Throwable error2) {
                        outcome = new FailedResult(error2);
                    }
                    Throwable preloadError = Result.exceptionOf(outcome);
                    if (preloadError == null) {
                        JSONObject jsonResult2 = (JSONObject) outcome;
                        resultCallback2.invoke(new Result(jsonResult2));
                    } else {
                        FailedResult failedResult3 = new FailedResult(preloadError);
                        resultCallback2.invoke(new Result(failedResult3));
                    }
                } else {
                    FailedResult failedResult4 = new FailedResult(readyError2);
                    resultCallback2.invoke(new Result(failedResult4));
                }
                return Ok.INSTANCE;
        }
    }
}
