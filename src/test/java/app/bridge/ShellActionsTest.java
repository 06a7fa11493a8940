/*
 * Launches MainActivity under Robolectric and checks the shell's bridge actions and the back key
 * from the page's side. post sends a message through the bridge interface, lets the main looper
 * run everything pending, and returns the last script the WebView evaluated. The tests check that
 * rejected input starts nothing and stores nothing, and that back asks the page before an exit
 * dialog appears.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import app.web.ExitClickListener;

import com.ralrotix.literature.MainActivity;

import java.util.HashMap;
import java.util.Map;

import launch.TestGateway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's own bridge actions and back key on a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShellActionsTest {
    static {
        // Touching TestGateway at class load runs its static setup before the first activity is
        // built.
        TestGateway.GATEWAY.url();
    }

    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String post(String action, String data) throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("RalrotixNative");
        bridge.postMessage("{\"callbackId\":\"t\",\"action\":\"" + action + "\",\"data\":" + data + "}");
        // idle runs every pending main-looper task, so the returned script is the last one
        // evaluated, normally the reply.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void openExternalUrlStartsOnlyHttp() throws Exception {
        // An ftp URL gets an error that the URL is not valid, and no activity starts.
        assertTrue(post("openExternalUrl", "{\"url\":\"ftp://x/a\"}").contains("URL 不合法"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        post("openExternalUrl", "{\"url\":\"https://x/a\"}");
        // getNextStartedActivity consumes the intent, so each check sees only the newest start.
        assertEquals("https://x/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void badSystemBarValueChangesNothing() throws Exception {
        // The short form #abc is expanded to #aabbcc in the reply.
        assertTrue(post("setSystemBarColors", "{\"top\":\"#abc\",\"bottomIcons\":\"light\"}").contains("\"top\":\"#aabbcc\""));
        SharedPreferences prefs = activity.getSharedPreferences("system_bar_colors", 0);
        Map<String, ?> saved = new HashMap<>(prefs.getAll());
        // A five-digit bottom colour rejects the whole call, even though top is valid.
        assertTrue(post("setSystemBarColors", "{\"top\":\"#000\",\"bottom\":\"#12345\"}").contains("系统栏参数不合法"));
        assertEquals(saved, prefs.getAll());
        // The saved top colour carries opaque alpha, and top and bottomIcons keep the values from
        // the first call.
        assertEquals(0xffaabbcc, activity.contentWrapper.topColor);
        assertEquals("light", activity.contentWrapper.bottomIcons);
    }

    @Test
    public void backAsksPageThenExitDialogKeepsBack() {
        activity.onBackPressed();
        // The page answers true, meaning it handled back, so no dialog is shown.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.errorDialog);

        activity.onBackPressed();
        ValueCallback<String> asked = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // A press while the page has not yet answered asks nothing new, so the pending callback
        // stays the same.
        activity.onBackPressed();
        assertSame(asked, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
        // false means the page did not handle back, which opens the exit dialog.
        asked.onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = activity.errorDialog;
        // The dialog consumes back and stays open; only its positive button exits.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).getOnClickListener() instanceof ExitClickListener);
    }
}
