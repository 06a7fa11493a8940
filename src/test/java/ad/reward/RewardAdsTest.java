/*
 * Drives MainActivity under Robolectric against the local test gateway and checks the reward-ad
 * bridge by posting page messages and reading the scripts the WebView evaluates. The paused main
 * looper is advanced by hand, so send sees each reply and event in order. The shared static state,
 * the gateway's ad config and the ad SDK's neverLoad switch, is reset after each test so it does
 * not leak into the next one.
 */
package ad.reward;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.JsBridge;
import app.web.ConfigFetchTask;

import com.bazy.adx.BazyAdx;
import com.ralrotix.literature.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launch.TestGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The reward-ad bridge actions and the start-up ad-config check, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdsTest {
    /**
     * The config the gateway serves: ads enabled, reward pid local-reward, a 30000 ms load timeout
     * and a 3600 s cache TTL. The 30-second idle in bridgeActions and the one-hour back-dating in
     * configCheck rely on those two numbers.
     */
    private static final String SERVED = "{\"configVersion\":1,\"vendor\":\"bazyadx\",\"enabled\":true,\"appId\":\"local-app\","
            + "\"placements\":{\"reward\":\"local-reward\"},\"options\":{\"loadTimeoutMs\":30000},\"cacheTtlSeconds\":3600}";
    /**
     * Main-looper tasks run only when the test idles or steps the looper.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AdxRewardManager manager;
    private ShadowWebView web;
    private JsBridge bridge;

    @Before
    public void start() throws Exception {
        // Set before the activity is built, so its start-up fetch already sees this config.
        TestGateway.GATEWAY.setAdConfig(SERVED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        manager = activity.getRewardAdBridge();
        web = shadowOf(activity.getWebView());
        bridge = (JsBridge) web.getJavascriptInterface("RalrotixNative");
        // The start-up task fetches the served config (the stored default differs) and sets the SDK up again.
        for (int i = 0; i < 500 && (manager.config == null || !manager.config.getRewardPid().equals("local-reward")); i++) {
            // Up to 500 rounds of 20 ms, about 10 s in all: the sleep gives the background fetch
            // time, and idle runs what it posts to the main thread.
            Thread.sleep(20);
            looper.idle();
        }
        assertEquals("local-reward", manager.config.getRewardPid());
    }

    @After
    public void restore() {
        // neverLoad is static, so it is reset here; otherwise it would stall later tests.
        BazyAdx.neverLoad = false;
        TestGateway.GATEWAY.setAdConfig(SERVED);
    }

    @Test
    public void bridgeActions() throws Exception {
        // A blank userId counts as signed out: the reply is ok with a skipped note saying the user
        // is not logged in and the ad preload is skipped.
        assertEquals(asList("p1 未登录，跳过广告预加载"), send("p1", "preloadRewardAd", "{\"userId\":\" \"}"));
        assertEquals(asList("p2 ok"), send("p2", "preloadRewardAd", "{\"userId\":\"u1\"}"));
        // A second preload for the same user is skipped as already preloaded.
        assertEquals(asList("p3 已预加载过"), send("p3", "preloadRewardAd", "{\"userId\":\"u1\"}"));
        // Showing before anything has loaded fails with an error that the ad has not finished
        // loading.
        assertEquals(asList("s1 广告尚未加载完成"), send("s1", "showLoadedRewardAd", "{}"));
        assertEquals(asList("l1 ok", "loadSuccess"), send("l1", "loadRewardAd", "{\"userId\":\"u1\"}"));
        // The reply comes first, then the SDK's events in order.
        assertEquals(asList("s2 ok", "playStart", "rewarded", "playEnd", "closed", "clicked"), send("s2", "showLoadedRewardAd", "{}"));
        // showRewardAd loads first, so loadSuccess comes before the reply.
        assertEquals(asList("loadSuccess", "r1 ok", "playStart", "rewarded", "playEnd", "closed", "clicked"),
                send("r1", "showRewardAd", "{\"userId\":\"u1\",\"scene\":\"read\"}"));
        // An unknown pid still gets an ok reply; the failure arrives as a loadError event.
        assertEquals(asList("l2 ok", "loadError"), send("l2", "loadRewardAd", "{\"pid\":\"unknown\"}"));
        // The SDK never loads: the config's load timeout answers, once.
        BazyAdx.neverLoad = true;
        // With nothing loading, no reply or event is evaluated while the looper drains.
        assertEquals(asList(), send("t1", "showRewardAd", "{\"userId\":\"u1\"}"));
        // 30 s matches loadTimeoutMs in SERVED, so the timeout fires now.
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals("t1 激励广告加载超时", brief(web.getLastEvaluatedJavascript()));
    }

    @Test
    public void configCheck() throws Exception {
        AdConfigStore store = activity.getAdConfigStore();
        long savedAt = store.prefs.getLong("saved_at", 0);
        // Replacing true with false turns enabled off, and the pid is changed so that a reload can
        // be seen.
        String disabled = SERVED.replace("true", "false").replace("local-reward", "other-reward");
        TestGateway.GATEWAY.setAdConfig(disabled);
        // Within the TTL the saved copy is kept.
        new ConfigFetchTask(activity, 0).run();
        assertEquals(savedAt, store.prefs.getLong("saved_at", 0));
        assertEquals("local-reward", store.loadConfig().getRewardPid());
        // Past it the config is fetched and saved; the changed pid sets the manager up again.
        store.prefs.edit().putLong("saved_at", System.currentTimeMillis() - 3600_000).commit();
        new ConfigFetchTask(activity, 0).run();
        assertEquals("other-reward", store.loadConfig().getRewardPid());
        assertEquals(true, store.prefs.getLong("saved_at", 0) > savedAt);
        // The new config has ads disabled, so the action fails with an error that ads are off or
        // the placement is not configured.
        assertEquals(asList("r1 广告未开启或广告位未配置"), send("r1", "showRewardAd", "{\"userId\":\"u1\"}"));
        // onDestroy tears the manager down.
        controller.pause().stop().destroy();
        looper.idle();
        // manager was captured before destroy, so this checks the same instance the activity held.
        assertEquals(null, manager.listener);
    }

    /** Sends one page message and lists the scripts it makes the WebView evaluate, in order. */
    private List<String> send(String id, String action, String data) throws Exception {
        // data is spliced in raw, so it must already be JSON text.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"action\":\"" + action + "\",\"data\":" + data + "}");
        List<String> scripts = new ArrayList<>();
        String last = web.getLastEvaluatedJavascript();
        // Checking after each single task lets scripts from successive tasks be listed one by one;
        // if one task evaluated two scripts, only the second would show.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = web.getLastEvaluatedJavascript();
            // A reference comparison: a new evaluation counts even when its text repeats the last
            // one, as long as it is a new string.
            if (script != last) {
                scripts.add(brief(script));
                last = script;
            }
        }
        return scripts;
    }

    /** An event's name, or a reply's id with "ok" (or what was skipped) or its error. */
    private static String brief(String script) throws Exception {
        // The argument list between the first '(' and the last ')'.
        String body = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        if (script.startsWith("window.__RalrotixRewardAdEvent")) {
            return new JSONObject(body).getString("name");
        }
        // A reply's arguments are the quoted id, ", " and a JSON object: "\"p2\",
        // {\"ok\":true,\"result\":{}}" gives "p2 ok".
        JSONObject reply = new JSONObject(body.substring(body.indexOf(", ") + 2));
        return body.substring(1, body.indexOf('"', 1)) + " "
                + (reply.getBoolean("ok") ? reply.getJSONObject("result").optString("skipped", "ok") : reply.getString("error"));
    }
}
