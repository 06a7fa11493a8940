/*
 * Continues a tracked load once the manager's readiness result arrives. If this handler's load id
 * is still the latest and a callback is waiting, it loads the reward and shows it right away.
 * Otherwise it does nothing. A readiness failure, or an error thrown while loading or showing,
 * goes to deliverResult as a failure.
 */
package ad.reward;

import android.app.Activity;

import core.FailedResult;
import core.Ok;
import core.Result;

import kotlin.jvm.functions.Function1;

public final class RewardReadyHandler implements Function1 {
    public final AdxRewardManager owner;
    public final long loadId;
    public final Activity activity;
    public final RewardAdPayload payload;

    public RewardReadyHandler(AdxRewardManager owner, long loadId, Activity activity, RewardAdPayload payload) {
        this.owner = owner;
        this.loadId = loadId;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Activity activity = this.activity;
        RewardAdPayload rewardAdPayload = this.payload;
        Result result = (Result) obj;
        AdxRewardManager adxRewardManager = this.owner;
        long currentLoadId = adxRewardManager.lastLoadId;
        long loadId = this.loadId;
        Ok ok = Ok.INSTANCE;
        // Only the most recent load that still has a waiting callback goes on.
        if (currentLoadId == loadId && adxRewardManager.pendingCallback != null) {
            Throwable readyError = Result.exceptionOf(result.value);
            if (readyError == null) {
                Object outcome;
                try {
                    adxRewardManager.loadReward(activity, rewardAdPayload);
                    // Shows right after loading for the same activity, inside the same try, so
                    // errors from either step are caught together.
                    adxRewardManager.showPendingReward(activity);
                    outcome = ok;
                } catch (Throwable error) {
                    outcome = new FailedResult(error);
                }
                Throwable loadError = Result.exceptionOf(outcome);
                // On success nothing is delivered here.
                if (loadError != null) {
                    adxRewardManager.deliverResult(new FailedResult(loadError));
                }
            } else {
                adxRewardManager.deliverResult(new FailedResult(readyError));
            }
        }
        // A stale or already answered load returns Ok without touching manager state.
        return ok;
    }
}
