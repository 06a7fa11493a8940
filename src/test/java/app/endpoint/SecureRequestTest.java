/*
 * Sends secureRequest and related bridge messages from a simulated page through JsBridge, then
 * waits on the main looper for the JavaScript reply, so each request runs its real path to the
 * test gateway. launch and call are shared with NetworkNodesTest: launch builds a started activity
 * with its fallback node moved to a closed local port, and call posts one message and parses the
 * matching resolve call. request wraps call with fresh credentials, and reports drains the queued
 * client reports to check failover accounting. The tests cover the auth guard, token storage after
 * registration, and failover down to the all-nodes-down error.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.bridge.JsBridge;

import com.ralrotix.literature.MainActivity;

import launch.TestGateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** secureRequest from the page through JsBridge to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecureRequestTest {
    static final String GATEWAY = TestGateway.GATEWAY.url();
    /**
     * Port 1 on the loopback address, used as an endpoint that no test expects to reach.
     */
    static final String CLOSED = "http://127.0.0.1:1";

    /** Builds the app with its fallback node on a closed port, so no run leaves this machine. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the base URL of fallback nodes is replaced; id, name and kind are kept, so the node
        // ids in reports and status stay the same.
        activity.secureClient.nodeRegistry.nodes.replaceAll(n -> n.kind == EndpointKind.FALLBACK ? new APIEndpoint(n.id, n.name, CLOSED, n.kind) : n);
        return activity;
    }

    /** Posts one page message and returns the reply the page gets (the payload of __RalrotixBridgeResolve). */
    static JSONObject call(MainActivity activity, String id, String action, String data) throws Exception {
        // The last script evaluated before posting, kept so that a reply left by an earlier call
        // is not mistaken for this one.
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("RalrotixNative"))
                .postMessage("{\"callbackId\":\"" + id + "\",\"action\":\"" + action + "\",\"data\":" + data + "}");
        String prefix = "window.__RalrotixBridgeResolve(\"" + id + "\", ";
        // Runs queued main-looper tasks one at a time and, after each, checks whether the page was
        // just resolved for this id. Between drains it sleeps 20 ms so background network work can
        // post back, and it gives up after 1000 rounds.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++) {
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
                if (js != before && js.startsWith(prefix)) {
                    // Strips the resolve prefix and the two trailing characters after the JSON
                    // argument, leaving only the reply object.
                    return new JSONObject(js.substring(prefix.length(), js.length() - 2));
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + id);
    }

    static JSONObject request(MainActivity activity, String id, String action, boolean auth) throws Exception {
        // The username is the callback id plus nanoTime, so each registration is new to the
        // gateway even when runs share it.
        return call(activity, id, "secureRequest", "{\"action\":\"" + action + "\",\"authRequired\":" + auth
                + ",\"data\":{\"username\":\"" + id + System.nanoTime() + "\",\"password\":\"pw\"}}");
    }

    /** The queued net reports as "nodeTag outcome failoverCount" lines. */
    static String reports(MainActivity activity) throws Exception {
        JSONArray reports = call(activity, "drain", "drainClientReports", "{}").getJSONObject("result").getJSONArray("reports");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            // One line per report, e.g. "net node1 ok 1" for a request that succeeded on node1
            // after one failover.
            out.append(r.getString("type")).append(' ').append(r.getString("nodeTag")).append(' ').append(r.getString("outcome")).append(' ').append(r.getInt("failoverCount")).append('\n');
        }
        return out.toString();
    }

    @Test
    public void registerThenProfileWithGuard() throws Exception {
        MainActivity activity = launch();
        // Before any registration, an auth-required request is refused for lacking a session
        // secret; a message with no action gets its own error.
        assertEquals("Missing sessionSecret", request(activity, "p0", "user.profile", true).getString("error"));
        assertEquals("缺少 action", call(activity, "a0", "secureRequest", "{\"data\":{}}").getString("error"));

        JSONObject registered = request(activity, "r1", "auth.register", false).getJSONObject("result").getJSONObject("data");
        // Registration must not hand the token or the session secret back to the page.
        assertFalse(registered.has("token") || registered.has("sessionSecret"));
        SharedPreferences tokens = activity.getSharedPreferences("ralrotix_secure_tokens", 0);
        // openStored yields the readable secret while the raw preference value differs from it, so
        // the secret is not stored as is.
        String opened = activity.secureClient.tokenStore.prefs.openStored("sessionSecret");
        assertNotNull(opened);
        assertNotEquals(opened, tokens.getString("sessionSecret", null));

        // The stand-in answers 401 unless the session guard and honey are valid.
        JSONObject profile = request(activity, "p1", "user.profile", true).getJSONObject("result");
        // Code 0 and the matching username show that the stored secret authenticated the request.
        assertEquals(0, profile.getInt("code"));
        assertEquals(registered.getString("username"), profile.getJSONObject("data").getString("username"));
    }

    @Test
    public void failsOverThenReportsAllNodesDown() throws Exception {
        MainActivity activity = launch();
        NodeSelector nodes = activity.secureClient.nodeRegistry;
        // A primary on port 2 is put first, so the first attempt fails and the request fails over
        // to node1.
        nodes.nodes.add(0, new APIEndpoint("dead", "dead", "http://127.0.0.1:2", EndpointKind.PRIMARY));
        assertEquals(0, request(activity, "f1", "app.version.check", false).getJSONObject("result").getInt("code"));
        assertTrue(reports(activity).contains("net node1 ok 1\n"));
        // The failed node is also marked UNAVAILABLE in the NodeSelector health map.
        assertEquals(AvailabilityState.UNAVAILABLE, nodes.health.get("dead").state);

        // Removing the gateway-backed nodes leaves dead and the closed-port node2, so every
        // attempt fails, the page gets the all-nodes-down message, and the report names node2 with
        // outcome fail.
        nodes.nodes.removeIf(n -> n.baseUrl.equals(GATEWAY));
        assertEquals("当前网络节点均不可用，请在首页查看网络状态", request(activity, "f2", "app.version.check", false).getString("error"));
        assertTrue(reports(activity).contains("net node2 fail 1\n"));
    }
}
