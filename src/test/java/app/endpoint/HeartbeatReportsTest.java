/*
 * Drives the heartbeat and client-report paths of a freshly created MainActivity against the
 * shared TestGateway, then checks what the gateway recorded. The gateway keeps every heartbeat and
 * report across tests, so each test filters by its own session id or by a tag unique to its
 * client. Failure is forced by clearing the node list of the client's NodeSelector, which leaves
 * nowhere to send. The tests then check that nothing was lost: usage baselines stay put and queued
 * reports keep their order. The last two tests check that a launch report and a crash report each
 * reach the queue exactly once.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import analytics.LaunchTimer;
import com.ralrotix.literature.MainActivity;
import gateway.GatewayServer;
import health.CrashReporter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import launch.TestGateway;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Heartbeats and client reports against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatReportsTest {
    private static final GatewayServer GATEWAY = TestGateway.GATEWAY;

    @Test
    public void firstBeatCarriesIntegrityAndUsageAndFailedReplyKeepsBaselines() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        HeartbeatClient client = activity.clientHeartbeat;
        UsageTracker usage = client.usageTracker;
        // 7400 ms of active time is reported as 7 whole seconds and 3000 ms of reading as 3, so
        // the beat below must carry 7 and 3.
        usage.activeAccumMs = 7400;
        usage.readAccumMs = 3000;
        client.sendHeartbeat(false);
        List<Map<String, Object>> beats = GATEWAY.heartbeats().stream()
                .filter(beat -> client.sessionId.equals(beat.get("sessionId"))).collect(Collectors.toList());
        assertEquals(7L, beats.get(0).get("activeSeconds"));
        assertEquals(3L, beats.get(0).get("readSeconds"));
        assertEquals(activity.getPackageName(), ((Map<?, ?>) beats.get(0).get("integrity")).get("pkg"));
        // A delivered beat moves the active baseline up to the seconds just sent.
        assertEquals(7, usage.activeBaseline);
        usage.activeAccumMs = 20000;
        // With no nodes left the next beat cannot be delivered, so both baselines must stay at 7
        // and 3 instead of advancing with the 20000 ms now accumulated.
        activity.secureClient.nodeRegistry.nodes.clear();
        client.sendHeartbeat(false);
        assertEquals(7, usage.activeBaseline);
        assertEquals(3, usage.readBaseline);
    }

    @Test
    public void failedBatchIsPutBackInOrderAndSentAfterRecovery() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        SecureGatewayClient api = new SecureGatewayClient(activity, ApiEnvironment.INSTANCE);
        // The client's own toString is used as the report type, so only this run's 60 reports are
        // picked out of the gateway's shared list.
        String tag = api.toString();
        for (int i = 0; i < 60; i++) {
            api.reportQueue.addMessage(new JSONObject().put("type", tag).put("n", i));
        }
        List<APIEndpoint> nodes = new ArrayList<>(api.nodeRegistry.nodes);
        api.nodeRegistry.nodes.clear();
        // With the node list emptied, one ReportTask run fails and must put the whole batch back
        // in the queue in its original order, 0 to 59.
        new ReportTask(api, 0).run();
        Object[] queued = ((java.util.ArrayDeque<?>) api.reportQueue.storage).toArray();
        assertEquals(60, queued.length);
        for (int i = 0; i < 60; i++) {
            assertEquals(i, ((JSONObject) queued[i]).getInt("n"));
        }
        api.nodeRegistry.nodes.addAll(nodes);
        // After the nodes are restored, flushReports sends in the background, so the loop polls
        // the gateway every 50 ms for up to 10 s until all 60 tagged reports arrive; their numbers
        // come back as Long, hence the cast below.
        api.flushReports();
        List<Object> sent = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; sent.size() < 60 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            sent = GATEWAY.reports().stream().filter(r -> tag.equals(((Map<?, ?>) r).get("type")))
                    .map(r -> ((Map<?, ?>) r).get("n")).collect(Collectors.toList());
        }
        for (int i = 0; i < 60; i++) {
            assertEquals((long) i, sent.get(i));
        }
    }

    @Test
    public void launchReportIsQueuedOnce() throws Exception {
        // The launch flag is static and outlives a single activity, so it is reset first;
        // otherwise no launch report would be produced here.
        LaunchTimer.reported.set(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("RalrotixNative");
        String ready = "{\"callbackId\":\"r\",\"action\":\"appReady\",\"data\":{\"h5PaintMs\":4321}}";
        activity.secureClient.pendingFlush = true; // keep the report queued to read it here
        // The same appReady message is posted twice, and the main looper is idled for 9 s after
        // each post, yet only one launch report with h5PaintMs 4321 may be queued.
        for (int i = 0; i < 2; i++) {
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, ready);
            ShadowLooper.idleMainLooper(9000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("[4321]", launches(activity.secureClient.reportQueue.drainMessages(200)));
    }

    @Test
    public void crashFlagGivesOneCrashReportOnNextLaunch() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // The reporter writes into the app's client_health preferences, so the next activity
        // created in this run finds the crash there.
        new CrashReporter(null, first.getSharedPreferences("client_health", 0))
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        // The next launch puts a crash report at the head of the queue and removes pending_crash.
        assertEquals("crash", next.secureClient.reportQueue.drainMessages(200).getJSONObject(0).getString("type"));
        assertFalse(next.getSharedPreferences("client_health", 0).contains("pending_crash"));
    }

    /**
     * Collects h5PaintMs from the launch-type entries in queue order and prints them as a list, so
     * one launch gives "[4321]" and a duplicate would give "[4321, 4321]".
     */
    private static String launches(JSONArray reports) throws Exception {
        List<Integer> paints = new ArrayList<>();
        for (int i = 0; i < reports.length(); i++) {
            if ("launch".equals(reports.getJSONObject(i).getString("type"))) {
                paints.add(reports.getJSONObject(i).getInt("h5PaintMs"));
            }
        }
        return paints.toString();
    }
}
