/*
 * Handles ad lifecycle callbacks by kind. Kind 1 triggers runWhenReady with a callback that does
 * nothing. Kinds 2, 3 and 4 and the default notify playEnd, playStart, closed and clicked. Kind 0
 * destroys the ad and clears all of the manager's request state.
 */
package ad.reward;

import com.bazy.adx.BazyAdxReward;

import core.Ok;

import kotlin.jvm.functions.Function0;

public final class RewardEventTask implements Function0 {
    public final int kind;
    public final AdxRewardManager owner;

    public RewardEventTask(AdxRewardManager adxRewardManager, int kind) {
        this.kind = kind;
        this.owner = adxRewardManager;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 leaves the switch to reach the teardown below.
                break;
            case 1:
                // ByteHexFormatter(0) just returns Ok, so only the readiness work itself runs.
                this.owner.runWhenReady(new ByteHexFormatter(0));
                return Ok.INSTANCE;
            case 2:
                this.owner.notifyEvent("playEnd", null, null, null);
                return Ok.INSTANCE;
            case 3:
                this.owner.notifyEvent("playStart", null, null, null);
                return Ok.INSTANCE;
            case 4:
                this.owner.notifyEvent("closed", null, null, null);
                return Ok.INSTANCE;
            default:
                this.owner.notifyEvent("clicked", null, null, null);
                return Ok.INSTANCE;
        }
        AdxRewardManager adxRewardManager = this.owner;
        // Errors from destroy are swallowed so that the fields below are always cleared.
        try {
            BazyAdxReward bazyAdxReward = adxRewardManager.rewardAd;
            if (bazyAdxReward != null) {
                bazyAdxReward.destroy();
            }
        } catch (Throwable ignored) {
        }
        adxRewardManager.rewardAd = null;
        adxRewardManager.activity = null;
        adxRewardManager.pendingRequest = null;
        adxRewardManager.pendingCallback = null;
        // Queued callbacks are dropped without being invoked.
        adxRewardManager.pendingCallbacks.clear();
        adxRewardManager.listener = null;
        return Ok.INSTANCE;
    }
}
