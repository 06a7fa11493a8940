/*
 * Records the timing and result of one network request and writes it as a flat JSON event of type
 * net; the start time is taken at construction, callers update attempts, nodeTag and outcome, then
 * toJson reads the clock again.
 */
package app.endpoint;

import kotlin.jvm.functions.Function0;

import util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkEvent {
    public final long startNanos;
    public final Function0<Long> clock;
    public int attempts;
    public String nodeTag;
    public String outcome;

    public NetworkEvent() {
    super();
    startNanos = System.nanoTime();
    clock = NanoTimeFunction.nanoTimeSource;
    // An event that is never updated reports node none and outcome fail.
    nodeTag = "none";
    outcome = "fail";
}

    public final JSONObject toJson(String netType) throws JSONException {
    // Elapsed nanoseconds divided by 1,000,000 give milliseconds, clamped to 0..60000; 2.5 s
    // elapsed gives 2500.
    int duration = (int) JsonFields.clampLong((((Number) clock.invoke()).longValue() - startNanos) / 1000000L, 0L, 60000L);
    // The first attempt is not a retry, so 3 attempts give 2 and 0 attempts give 0.
    int retry = Math.max(0, attempts - 1);
    JSONObject json = (((((((new JSONObject()).put("type", "net")).put("nodeTag", nodeTag)).put("netType", netType)).put("outcome", outcome)).put("durationMs", duration)).put("retryCount", retry)).put("failoverCount", retry).put("dnsFallbackCount", 0);

    return json;
}


}
