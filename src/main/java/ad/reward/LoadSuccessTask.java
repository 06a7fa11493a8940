/*
 * Runs after an ad has loaded. It reports a loadSuccess event with the stored message and then
 * shows the pending reward, but only while the manager's activity is still alive.
 */
package ad.reward;

import android.app.Activity;

import core.Ok;

import kotlin.jvm.functions.Function0;

public final class LoadSuccessTask implements Function0 {
    public final String message;

    public LoadSuccessTask(AdxRewardManager owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        AdxRewardManager adxRewardManager = this.owner;
        adxRewardManager.notifyEvent("loadSuccess", this.message, null, null);
        Activity activity = adxRewardManager.activity;
        // A finishing or destroyed activity counts as absent, so showPendingReward is never given
        // a dead activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            activity = null;
        }
        if (activity != null) {
            adxRewardManager.showPendingReward(activity);
        }
        return Ok.INSTANCE;
    }

    public final AdxRewardManager owner;
}
