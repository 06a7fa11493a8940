/*
 * Turns the Result from a reward ad task into a reply to the page for the request it was built
 * with. The Result's value is passed to exceptionOf: when that yields no throwable the value is
 * sent as a success, and otherwise the throwable's message becomes the error. kind changes only
 * the fallback text used when the throwable has no message. JsBridge uses 1 for preload, 2 for
 * load, and 0 and 3 for the two ways of showing an ad.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import core.Result;

import org.json.JSONObject;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final JsBridge bridge;
    public final BridgeRequest request;

    public ResultCallback(JsBridge jsBridge, BridgeRequest request,int kind) {
        this.kind = kind;
        this.bridge = jsBridge;
        this.request = request;
    }

    @Override
    public final Object invoke(Object param) {
        switch (kind) {
            case 0: {
                String callbackId = this.request.callbackId;
                // The raw value is read so it can be sent as it is on success or unwrapped by
                // exceptionOf on failure.
                Object value = ((Result) param).value;
                Throwable exception = Result.exceptionOf(value);
                JsBridge target = this.bridge;
                // When exceptionOf gives no throwable, the call counts as a success and the value must
                // be a JSONObject.
                if (exception == null) {
                    target.resolveSuccess(callbackId, (JSONObject) value);
                    return Unit.INSTANCE;
                }
                // getLocalizedMessage can be null, and then the kind's fallback text is used
                // instead.
                String message = exception.getLocalizedMessage();
                String errorMessage = message != null ? message : "激励广告展示失败";
                target.resolveError(callbackId, errorMessage);
                return Unit.INSTANCE;
            }
            case 1: {
                // Preload replies follow the same flow as kind 0 and differ only in the fallback
                // text.
                String callbackId = this.request.callbackId;
                Object value = ((Result) param).value;
                Throwable exception = Result.exceptionOf(value);
                JsBridge target = this.bridge;
                if (exception == null) {
                    target.resolveSuccess(callbackId, (JSONObject) value);
                    return Unit.INSTANCE;
                }
                String message = exception.getLocalizedMessage();
                String errorMessage = message != null ? message : "激励广告预加载失败";
                target.resolveError(callbackId, errorMessage);
                return Unit.INSTANCE;
            }
            case 2: {
                // Load replies follow the same flow and differ only in the fallback text.
                String callbackId = this.request.callbackId;
                Object value = ((Result) param).value;
                Throwable exception = Result.exceptionOf(value);
                JsBridge target = this.bridge;
                if (exception == null) {
                    target.resolveSuccess(callbackId, (JSONObject) value);
                    return Unit.INSTANCE;
                }
                String message = exception.getLocalizedMessage();
                String errorMessage = message != null ? message : "激励广告加载失败";
                target.resolveError(callbackId, errorMessage);
                return Unit.INSTANCE;
            }
            default: {
                // Covers kind 3 and any other kind, with the same fallback text as kind 0.
                String callbackId = this.request.callbackId;
                Object value = ((Result) param).value;
                Throwable exception = Result.exceptionOf(value);
                JsBridge target = this.bridge;
                if (exception == null) {
                    target.resolveSuccess(callbackId, (JSONObject) value);
                    return Unit.INSTANCE;
                }
                String message = exception.getLocalizedMessage();
                String errorMessage = message != null ? message : "激励广告展示失败";
                target.resolveError(callbackId, errorMessage);
                return Unit.INSTANCE;
            }
        }
    }
}
