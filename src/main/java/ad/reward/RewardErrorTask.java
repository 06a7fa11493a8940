/*
 * Reports ad failures and rewards by kind. Kinds 0 and 1 cover show and load errors: each notifies
 * a playError or loadError event and fails the waiting request with a RewardException. Any other
 * kind, which the AdRewardVerify constructor always sets, sends a "rewarded" event to the JS
 * listener. That event carries the transId and, when it can be read, isReward.
 */
package ad.reward;

import app.bridge.JsLambda;

import com.bazy.adx.AdRewardVerify;
import com.bazy.adx.domain.BazyAdxError;
import com.google.gson.internal.bind.TargetHolder;

import core.FailedResult;
import core.Ok;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class RewardErrorTask implements Function0 {
    public final int kind;
    public final AdxRewardManager owner;
    public final Object result;
    public final String transId;

    /**
     * Always kind 2, the rewarded-event path.
     */
    public RewardErrorTask(String transId, TargetHolder extra, AdxRewardManager owner, AdRewardVerify adRewardVerify) {
        this.kind = 2;
        this.transId = transId;
        this.owner = owner;
        this.result = adRewardVerify;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    BazyAdxError bazyAdxError = (BazyAdxError) this.result;
                    String message;
                    // A null error, or one with a null msg, falls back to a fixed show-failure
                    // message.
                    if (bazyAdxError == null || (message = bazyAdxError.msg) == null) {
                        message = "激励广告展示失败";
                    }
                    // code stays null when no error object was given, and is passed to notifyEvent
                    // as is.
                    String code = bazyAdxError != null ? bazyAdxError.code : null;
                    AdxRewardManager adxRewardManager = this.owner;
                    adxRewardManager.notifyEvent("playError", this.transId, message, code);
                    RewardException rewardException = new RewardException(message);
                    FailedResult failedResult = new FailedResult(rewardException);
                    // deliverResult hands the failure to the manager's waiting request, carrying
                    // the same message as the event.
                    adxRewardManager.deliverResult(failedResult);
                    break;
                }
                case 1: {
                    BazyAdxError bazyAdxError = (BazyAdxError) this.result;
                    String message;
                    if (bazyAdxError == null || (message = bazyAdxError.msg) == null) {
                        // Same fallback as in the show case, with a fixed load-failure message.
                        message = "激励广告加载失败";
                    }
                    String code = bazyAdxError != null ? bazyAdxError.code : null;
                    AdxRewardManager adxRewardManager = this.owner;
                    adxRewardManager.notifyEvent("loadError", this.transId, message, code);
                    RewardException rewardException = new RewardException(message);
                    FailedResult failedResult = new FailedResult(rewardException);
                    adxRewardManager.deliverResult(failedResult);
                    break;
                }
                default: {
                    AdRewardVerify adRewardVerify = (AdRewardVerify) this.result;
                    // A null transId is sent as an empty string, so the key is always present.
                    JSONObject event = new JSONObject().put("name", "rewarded").put("transId", this.transId != null ? this.transId : "");
                    Object orFailed;
                    if (adRewardVerify != null) {
                        try {
                            // An exception from isReward is caught here so the event is still
                            // sent.
                            orFailed = adRewardVerify.isReward();
                        } catch (Throwable error) {
                            orFailed = new FailedResult(error);
                        }
                    } else {
                        orFailed = null;
                    }
                    // Both a failed call and a missing verify object leave isReward out of the
                    // event instead of defaulting it.
                    Boolean isReward = (Boolean) (!(orFailed instanceof FailedResult) ? orFailed : null);
                    if (isReward != null) {
                        event.put("isReward", isReward.booleanValue());
                    }
                    JsLambda jsLambda = this.owner.listener;
                    // With no listener registered, the event is dropped.
                    if (jsLambda != null) {
                        jsLambda.invoke(event);
                    }
                    return Ok.INSTANCE;
                }
            }
            return Ok.INSTANCE;
        } catch (Throwable thrown) {
            // Carries checked exceptions, such as the one JSONObject.put may throw, out of invoke
            // unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Used for kinds 0 and 1, where result is the SDK error that may be null.
     */
    public RewardErrorTask(AdxRewardManager owner, BazyAdxError error, String transId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = error;
        this.transId = transId;
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
