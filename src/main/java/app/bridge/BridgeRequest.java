/*
 * An immutable value built once for each incoming page message; callbackId is the id that
 * resolveSuccess and resolveError use to route the reply.
 */
package app.bridge;

import org.json.JSONObject;

/** One message from the page: reply id (null for none), action name and its data. */
public final class BridgeRequest {
    public final String callbackId;
    public final String action;
    public final JSONObject data;

    public BridgeRequest(String callbackId, String action, JSONObject data) {
        this.callbackId = callbackId;
        this.action = action;
        this.data = data;
    }
}
