/*
 * Runs once the manager's readiness result arrives, as passed to runWhenReady. Kind 0 loads a
 * reward for the stored payload, and any other kind preloads for a user-id string. Both forward a
 * readiness failure straight to the ResultCallback without trying the work. Otherwise they run the
 * call, turn any thrown error into a FailedResult, and report a JSONObject or a failure to the
 * callback.
 */
package ad.reward;

import android.app.Activity;

import app.bridge.ResultCallback;

import core.FailedResult;
import core.Ok;
import core.Result;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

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
            case 0:
                ResultCallback resultCallback = (ResultCallback) this.callback;
                // obj is the readiness Result, and a non-null error means the SDK is not usable,
                // so loadReward is skipped.
                Throwable readyError = Result.exceptionOf(((Result) obj).value);
                if (readyError == null) {
                    try {
                        this.owner.loadReward(this.activity, (RewardAdPayload) this.payload);
                        // loadReward returns nothing here, so success is reported to the caller as
                        // {"ok": true}.
                        outcome = new JSONObject().put("ok", true);
                    } catch (Throwable error) {
                        outcome = new FailedResult(error);
                    }
                    Throwable loadError = Result.exceptionOf(outcome);
                    if (loadError == null) {
                        resultCallback.invoke(new Result((JSONObject) outcome));
                    } else {
                        resultCallback.invoke(new Result(new FailedResult(loadError)));
                    }
                } else {
                    resultCallback.invoke(new Result(new FailedResult(readyError)));
                }
                return Ok.INSTANCE;
            default:
                // In the default kind, payload is the user id that RewardLoadTask has already
                // trimmed and checked as non-empty.
                String userId = (String) this.payload;
                ResultCallback preloadCallback = (ResultCallback) this.callback;
                Throwable preloadReadyError = Result.exceptionOf(((Result) obj).value);
                if (preloadReadyError == null) {
                    try {
                        // Whatever preload returns is passed back to the caller as the JSONObject
                        // result.
                        outcome = this.owner.preload(this.activity, userId);
                    } catch (Throwable error) {
                        outcome = new FailedResult(error);
                    }
                    Throwable preloadError = Result.exceptionOf(outcome);
                    if (preloadError == null) {
                        preloadCallback.invoke(new Result((JSONObject) outcome));
                    } else {
                        preloadCallback.invoke(new Result(new FailedResult(preloadError)));
                    }
                } else {
                    preloadCallback.invoke(new Result(new FailedResult(preloadReadyError)));
                }
                return Ok.INSTANCE;
        }
    }
}
