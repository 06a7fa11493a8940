/*
 * Runs the sign-in activity through one case after another and prints each outcome rather than
 * asserting it. Every case calls open() for a fresh activity, acts on it through the web client,
 * the chrome client's prompt and alert hooks, the error panel's buttons or the title bar's back
 * button, and reads the effects back through result(), panel() and the Robolectric shadows. open()
 * writes the redirect and scope into the OAuthConfig singleton before each build, so every case
 * starts from the same settings. Where the activity posts work, the main looper is drained or
 * advanced by hand before anything is read.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.TextView;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

import web.OAuthConfig;
import web.WebShellClient;

/** Opens the stand-in sign-in activity with the project's client and drives each sign-in case. */
public class SignInExample implements Runnable {
    /**
     * Passed to the activity as auth_url and given to the chrome client as the page URL; the errNo
     * 80104 case compares the last loaded URL against it to see whether a different page was
     * loaded.
     */
    public static final String AUTH = "https://auth.example/oauth/authorize";
    /**
     * Cases append a fragment to this redirect, either a code with a state or an error with a
     * description, to build the URLs the web client is asked about.
     */
    public static final String REDIRECT = "https://app.example/oauth/done";

    /**
     * Sets the shared config first because the activity reads it while it is built; setup() then
     * takes the activity through create, start and resume with the two extras. A second call gives
     * a new activity, but both use the same config object.
     */
    public static WebViewActivity open() {
        OAuthConfig.getInstance().redirectUri = REDIRECT;
        OAuthConfig.getInstance().scope = "basic";
        Intent intent = new Intent().putExtra("auth_url", AUTH).putExtra("show_login", true);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** The activity result: code, extras, and whether it is finishing. */
    public static String result(WebViewActivity a) {
        // The result intent is null when no data was set, so extras are appended only when it
        // exists; the code and the finishing flag are always printed.
        Intent data = shadowOf(a).getResultIntent();
        return "finishing=" + a.isFinishing() + " result=" + shadowOf(a).getResultCode()
                + (data == null ? "" : " extras=" + data.getExtras());
    }

    /** Sends one page prompt; gives "confirmed <value>", "cancelled" or "open" (not answered). */
    public static String prompt(WebViewActivity a, String message) {
        // A one-element array lets the lambda write the outcome, which stays "open" when the
        // prompt is never answered.
        String[] out = {"open"};
        // The receiver builds its text from the result's string value when the result completes.
        JsPromptResult r = new JsPromptResult(res -> out[0] = "confirmed " + ((JsPromptResult) res).getStringResult());
        // The message goes straight to the chrome client with an empty default value, as the
        // engine would pass a page prompt.
        shadowOf(a.c_4).getWebChromeClient().onJsPrompt(a.c_4, AUTH, message, "", r);
        // Cancellation is checked before the captured text, so a cancelled prompt reads
        // "cancelled" whatever the receiver wrote.
        return ((ShadowJsResult) Shadow.extract(r)).wasCancelled() ? "cancelled" : out[0];
    }

    public static String action(String name, String... params) {
        // The name is inserted unescaped, while each param goes through JSONObject.quote, so a
        // param may itself hold JSON text or quotes. For example, action("action_close") gives
        // {"action":{"name":"action_close","params":[]}}.
        StringBuilder b = new StringBuilder("{\"action\":{\"name\":\"" + name + "\",\"params\":[");
        for (int i = 0; i < params.length; i++) {
            // A comma goes before every param except the first; with no params the array stays
            // empty.
            b.append(i == 0 ? "" : ",").append(org.json.JSONObject.quote(params[i]));
        }
        return b.append("]}}").toString();
    }

    public static WebShellClient client(WebViewActivity a) {
        // The cast throws ClassCastException unless the activity installed a WebShellClient as the
        // web client.
        return (WebShellClient) shadowOf(a.c_4).getWebViewClient();
    }

    static String panel(WebViewActivity a) {
        View v = a.c_4.errorView;
        // The casts require errorView to be a ViewGroup whose child 0 is a TextView; the result is
        // its visibility followed by that text.
        return (v.getVisibility() == View.VISIBLE ? "shown: " : "hidden: ") + ((TextView) ((ViewGroup) v).getChildAt(0)).getText();
    }

    static void online(boolean on) {
        // Sets the shadow manager's active network to a connected Wi-Fi NetworkInfo when on, and
        // to null when off, so code that asks for the active network sees none.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    static void print(String name, Object value) {
        System.out.println(name + ": " + value);
    }

    @Override
    public void run() {
        WebViewActivity a = open();
        // Redirect cases each get a fresh activity, so one case's result does not carry into the
        // next; the first also prints the web client's boolean answer.
        print("redirect with code, intercepted", client(a).shouldOverrideUrlLoading(a.c_4, REDIRECT + "#code=c0de==&state=42"));
        print("redirect with code", result(a));
        a = open();
        client(a).shouldOverrideUrlLoading(a.c_4, REDIRECT + "#error=access_denied&error_description=user_denied");
        print("redirect with error", result(a));
        a = open();
        print("other url, intercepted", client(a).shouldOverrideUrlLoading(a.c_4, "https://auth.example/login"));
        print("other url", result(a));

        a = open();
        // Offline panel cases: each start callback is followed by draining the main looper, so
        // posted work runs before the panel is read.
        online(false);
        client(a).onPageStarted(a.c_4, "javascript:void(0)", null);
        shadowOf(Looper.getMainLooper()).idle();
        print("offline, script start", panel(a));
        client(a).onPageStarted(a.c_4, AUTH, null);
        shadowOf(Looper.getMainLooper()).idle();
        print("offline, page start", panel(a));
        online(true);
        client(a).onPageFinished(a.c_4, AUTH);
        // The last loaded URL is read after onPageFinished to show what was loaded into the view
        // at that point.
        print("online, page finish", panel(a) + ", title prompt " + shadowOf(a.c_4).getLastLoadedUrl());
        // Device time is advanced without wall-clock waiting: 20 s after the finish, then 14 s and
        // 1 more second after a new start, so whatever falls due between 14 and 15 s runs only in
        // the second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        print("20 s after finish", panel(a));
        client(a).onPageStarted(a.c_4, AUTH, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        print("14 s after start", panel(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("15 s after start", panel(a) + ", timed out url " + a.c_4.timeoutTask.url);

        a = open();
        // The prompt cases share one activity, so a title set by one line is still there for the
        // next.
        print("set title", prompt(a, action("action_set_title", "Sign in to Example")) + ", title " + a.titleView.getText());
        print("title from finish, prompt_on_cancel", prompt(a, action("action_set_title", "Page title", "prompt_on_cancel", "prompt_on_cancel")) + ", title " + a.titleView.getText());
        print("has handler action_close", prompt(a, action("action_is_support", "action_close")));
        print("has handler action_pay", prompt(a, action("action_is_support", "action_pay")));
        print("has handler, prompt_on_cancel", prompt(a, action("action_is_support", "action_close", "x", "prompt_on_cancel")));
        print("unknown action", prompt(a, action("action_pay", "1")));
        // Malformed JSON and an empty message show how the chrome client answers text that is not
        // an action object.
        print("invalid JSON", prompt(a, "{action: name"));
        print("empty message", prompt(a, ""));
        shadowOf(a.c_4).setCanGoBack(true);
        // With history available, the line prints the goBack count together with the result,
        // showing whether go_back also set a result.
        print("back with history", prompt(a, action("action_go_back")) + ", goBack calls " + shadowOf(a.c_4).getGoBackInvocations() + ", " + result(a));
        a = open();
        shadowOf(a.c_4).setCanGoBack(false);
        prompt(a, action("action_go_back"));
        print("back without history", result(a));
        a = open();
        prompt(a, action("action_close"));
        print("close", result(a));
        a = open();
        prompt(a, action("action_cancel"));
        print("cancel", result(a));

        a = open();
        // Login payloads each get their own activity: a full success object, errNo -301, errNo
        // 80104 and text that is not JSON.
        print("authorised login", prompt(a, action("action_authorized_login",
                "{\"errNo\":0,\"access_token\":\"tok-1\",\"openid\":\"u-9\",\"expires_in\":\"2592000\",\"authorization_code\":\"ac-5\",\"state\":\"st-3\"}")) + ", " + result(a));
        a = open();
        prompt(a, action("action_authorized_login", "{\"errNo\":-301}"));
        print("authorised login errNo -301", result(a));
        a = open();
        prompt(a, action("action_authorized_login", "{\"errNo\":80104}"));
        // Polls up to 100 times, 20 ms apart (about 2 s), until the last loaded URL is no longer
        // AUTH; the real sleep gives work off the main thread time to post back before the next
        // drain.
        for (int i = 0; i < 100 && shadowOf(a.c_4).getLastLoadedUrl().equals(AUTH); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // run() cannot throw checked exceptions, so an interrupt ends the run as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("authorised login errNo 80104", result(a) + ", reloaded " + shadowOf(a.c_4).getLastLoadedUrl());
        a = open();
        prompt(a, action("action_authorized_login", "not json"));
        print("authorised login, bad JSON", result(a));

        a = open();
        JsResult[] alert = {null};
        // The receiver stores the result it is handed; the case reports "confirmed" only when it
        // was handed one and that result is true.
        JsResult r = new JsResult(res -> alert[0] = res);
        shadowOf(a.c_4).getWebChromeClient().onJsAlert(a.c_4, AUTH, "Hello", r);
        // Clicks the positive button of the latest dialog, then drains the looper so the click's
        // posted work completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("alert button", alert[0] != null && alert[0].getResult() ? "confirmed" : "open");

        ViewGroup panel = (ViewGroup) a.c_4.errorView;
        // The error panel's children are taken by position: child 1 is clicked and the reload
        // count printed, then child 2.
        panel.getChildAt(1).performClick();
        print("retry button", "reloads " + shadowOf(a.c_4).getReloadInvocations());
        panel.getChildAt(2).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue; its action and hex
        // flags are printed.
        Intent started = shadowOf(a).getNextStartedActivity();
        print("settings button", started.getAction() + " flags 0x" + Integer.toHexString(started.getFlags()));
        // The back button is taken as child 0 of the title view's parent and is pressed once with
        // history and once without.
        View back = ((ViewGroup) a.titleView.getParent()).getChildAt(0);
        shadowOf(a.c_4).setCanGoBack(true);
        back.performClick();
        print("back button with history", "goBack calls " + shadowOf(a.c_4).getGoBackInvocations() + ", " + result(a));
        shadowOf(a.c_4).setCanGoBack(false);
        back.performClick();
        print("back button without history", result(a));
    }
}
