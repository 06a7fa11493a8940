/*
 * Sends one secureRequest to the gateway client and answers the page with its outcome. A thrown
 * failure is captured as a FailedResult, and exceptionOf turns it into an error reply.
 */
package app.bridge;

import core.FailedResult;
import core.Result;

import org.json.JSONObject;

public final class SecureRequestTask implements Runnable {
    public final JsBridge bridge;
    public final String action;
    public final JSONObject data;
    public final boolean authRequired;
    public final String h5Version;
    public final BridgeRequest request;

    public SecureRequestTask(JsBridge jsBridge, String action, JSONObject data, boolean authRequired, String h5Version, BridgeRequest bridgeRequest) {
        this.bridge = jsBridge;
        this.action = action;
        this.data = data;
        this.authRequired = authRequired;
        this.h5Version = h5Version;
        this.request = bridgeRequest;
    }

    @Override
    public final void run() {
        Object result;
        String callbackId = this.request.callbackId;
        try {
            // Runs on the thread that JsBridge started for this task, not on the WebView's thread.
            result = this.bridge.dataSource.request(this.action, this.data, this.authRequired, this.h5Version);
        } catch (Throwable th) {
            result = new FailedResult(th);
        }
        // A value that is not a FailedResult is cast to JSONObject and sent as the success reply.
        if (!(result instanceof FailedResult)) {
            this.bridge.resolveSuccess(callbackId, (JSONObject) result);
        }
        Throwable error = Result.exceptionOf(result);
        if (error != null) {
            String message = error.getLocalizedMessage();
            // Uses a fixed message when the throwable has none.
            if (message == null) {
                message = "secureRequest failed";
            }
            this.bridge.resolveError(callbackId, message);
        }
    }
}
