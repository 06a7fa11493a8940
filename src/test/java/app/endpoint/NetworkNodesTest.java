/*
 * Exercises the page-facing node actions (getNetworkStatus, checkNetwork, selectNetworkNode,
 * updateApiEndpoints) by posting bridge messages through SecureRequestTest.call and reading the
 * result object of each reply. Apps come from SecureRequestTest.launch, so node1 answers from the
 * test gateway while node2, the fallback, points at a closed port and is unavailable. The small
 * helpers flatten a status into one string, so a whole node list, mode and selection can be
 * compared in one assertion. Selection changes are also checked in the NodeSelector preferences,
 * and endpoint updates are checked again in a second activity.
 */
package app.endpoint;

import static app.endpoint.SecureRequestTest.call;
import static app.endpoint.SecureRequestTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrotix.literature.MainActivity;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's four node actions over NodeSelector, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkNodesTest {
    static final String GATEWAY = SecureRequestTest.GATEWAY;

    static JSONObject status(MainActivity activity, String id, String action, String data) throws Exception {
        return call(activity, id, action, data).getJSONObject("result");
    }

    /** Each node as id:status, then mode, active and selected ids. */
    static String ids(JSONObject status) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray nodes = status.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            out.append(nodes.getJSONObject(i).getString("id")).append(':').append(nodes.getJSONObject(i).getString("status")).append(' ');
        }
        // optString gives an empty string for a missing id, which is why an automatic status with
        // nothing selected ends in a trailing space, e.g. "node1:available node2:unavailable |
        // automatic node1 ".
        return out + "| " + mode(status);
    }

    static String mode(JSONObject status) throws Exception {
        return status.getString("mode") + " " + status.optString("activeNodeId") + " " + status.optString("selectedNodeId");
    }

    static String update(MainActivity activity, Object version, String endpoints) throws Exception {
        // The endpoint list travels as a JSON string inside payload, and the version is pasted in
        // raw, so a row can send 0 or 1.5 exactly as written.
        JSONObject result = status(activity, "u", "updateApiEndpoints",
                new JSONObject().put("payload", "{\"version\":" + version + ",\"endpoints\":" + endpoints + "}").toString());
        return result.getBoolean("ok") ? "ok" : result.getString("message");
    }

    static String endpoint(String id, String url, String kind) {
        // Builds the JSON by concatenation without escaping, so ids and URLs passed here must be
        // plain text.
        return "{\"id\":\"" + id + "\",\"baseUrl\":\"" + url + "\",\"kind\":\"" + kind + "\"}";
    }

    @Test
    public void statusCheckAndSelection() throws Exception {
        MainActivity activity = launch();
        assertEquals("automatic", status(activity, "s", "getNetworkStatus", "{}").getString("mode"));
        // As if the fallback had been active: checking re-picks the first available node.
        activity.secureClient.nodeRegistry.activeId = "node2";
        // An interrupted check leaves the next one free to probe. A node that never answers keeps
        // the check waiting, so the interrupt is seen.
        NodeSelector registry = activity.secureClient.nodeRegistry;
        try (ServerSocket silent = new ServerSocket(0)) {
            registry.nodes.add(new APIEndpoint("silent", "silent", "http://127.0.0.1:" + silent.getLocalPort(), EndpointKind.FALLBACK));
            Thread.currentThread().interrupt();
            assertThrows(InterruptedException.class, registry::probeAll);
            // The added node is removed again after the interrupted probe, so the later checks see
            // only node1 and node2.
            registry.nodes.remove(registry.nodes.size() - 1);
        }
        JSONObject checked = status(activity, "c", "checkNetwork", "{}");
        // node1 answers and becomes active again in place of node2; automatic mode has no selected
        // id.
        assertEquals("node1:available node2:unavailable | automatic node1 ", ids(checked));
        assertTrue(checked.getJSONArray("nodes").getJSONObject(0).getInt("latencyMs") >= 1);

        // Picking node2 switches to manual mode, makes node2 both active and selected even though
        // it is unavailable, and stores it under selected-node.
        assertEquals("node1:available node2:unavailable | manual node2 node2", ids(status(activity, "n", "selectNetworkNode", "{\"nodeId\":\"node2\"}")));
        assertEquals("node2", activity.secureClient.nodeRegistry.prefs.getString("selected-node", null));
        // An unknown id is ignored, and in manual mode a check does not move away from the
        // selected node.
        assertEquals("manual node2 node2", mode(status(activity, "n", "selectNetworkNode", "{\"nodeId\":\"nodeX\"}")));
        assertEquals("manual node2 node2", mode(status(activity, "c", "checkNetwork", "{}")));
        // Each of these three values clears the selection, so mode returns to automatic with node1
        // active, and the stored preference is removed.
        for (String off : new String[] {"{\"nodeId\":\"automatic\"}", "{\"nodeId\":\" \"}", "{\"nodeId\":null}"}) {
            status(activity, "n", "selectNetworkNode", "{\"nodeId\":\"node2\"}");
            assertEquals("automatic node1 ", mode(status(activity, "n", "selectNetworkNode", off)));
        }
        assertFalse(activity.secureClient.nodeRegistry.prefs.contains("selected-node"));
    }

    @Test
    public void updateApiEndpointsRulesAndNextLaunch() throws Exception {
        MainActivity activity = launch();
        // The same gateway reached under the host name localhost, giving a dynamic endpoint whose
        // base URL differs from node1's.
        String dyn = endpoint("dyn", GATEWAY.replace("127.0.0.1", "localhost"), "primary");
        // Each row holds a version, the endpoints text and the expected message, and the endpoints
        // text doubles as the assertion message. Refused cases include an upper-case id, a reused
        // builtin id, the kind backup, a base URL with a trailing slash or an ftp scheme, and six
        // entries in one list.
        String[][] rejections = {
            {"0", dyn, "invalid-version"},
            {"1.5", dyn, "invalid-version"},
            {"1", "{}", "invalid-json"},
            {"1", "[1]", "invalid-json"},
            {"1", "[" + endpoint("Dyn", GATEWAY, "primary") + "]", "invalid-id"},
            {"1", "[" + dyn + "," + dyn + "]", "duplicate-id"},
            {"1", "[" + endpoint("node1", GATEWAY, "primary") + "]", "builtin-id-conflict"},
            {"1", "[" + endpoint("dyn", GATEWAY, "backup") + "]", "invalid-kind"},
            {"1", "[" + endpoint("dyn", GATEWAY + "/", "primary") + "]", "invalid-base-url"},
            {"1", "[" + endpoint("dyn", "ftp://localhost", "primary") + "]", "invalid-base-url"},
            {"1", "[" + String.join(",", dyn, dyn, dyn, dyn, dyn, dyn) + "]", "too-many-endpoints"},
        };
        for (String[] r : rejections) {
            assertEquals(r[1], r[2], update(activity, r[0], r[1]));
        }
        // Version 2, with a fallback on an unused port plus dyn, is accepted; sending version 2
        // again is then refused as invalid-version.
        assertEquals("ok", update(activity, 2, "[" + endpoint("dead", "http://127.0.0.1:2", "fallback") + "," + dyn + "]"));
        assertEquals("invalid-version", update(activity, 2, "[" + dyn + "]"));
        // The running app still lists only its two builtin nodes, so the accepted endpoints are
        // not applied to the current activity.
        assertEquals(2, status(activity, "s", "getNetworkStatus", "{}").getJSONArray("nodes").length());

        // A new launch lists all four nodes, and launch also repoints every fallback, including
        // dead, at the closed port. The check makes dyn active because it is the first available
        // node in that list.
        MainActivity next = launch();
        assertEquals("dead:unavailable dyn:available node1:available node2:unavailable | automatic dyn ",
                ids(status(next, "c", "checkNetwork", "{}")));
    }
}
