/*
 * Drives the sign-in WebViewActivity under Robolectric through its two exits and checks the result
 * code and extras each exit finishes with. The first exit is a redirect caught in
 * shouldOverrideUrlLoading; the second is an action message sent through the page prompt. Each
 * case opens a fresh activity, so the result it reads is not mixed with an earlier one.
 */
package web;

import static examples.SignInExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInWebViewTest {
    @Test
    public void redirectEndsSignIn() throws Exception {
        WebViewActivity a = open();
        // A URL under REDIRECT is consumed (true). The code and state in its fragment come back in
        // the JSON extra, next to showLogin as 1.
        assertTrue(client(a).shouldOverrideUrlLoading(a.c_4, REDIRECT + "#code=k9&state=s2"));
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("extra_oauth_result_json"));
        assertEquals("k9 s2 1", json.getString("code") + " " + json.getString("state") + " " + json.getString("showLogin"));
        a = open();
        // An error fragment ends as RESULT_CANCELED (0), with -204 as the code extra and the
        // error_description text as the description.
        client(a).shouldOverrideUrlLoading(a.c_4, REDIRECT + "#error=denied&error_description=no");
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals(-204, data.getIntExtra("extra_oauth_result_code", 0));
        assertEquals("no", data.getStringExtra("extra_oauth_result_description"));
        a = open();
        // The same fragment on the AUTH URL is left to the WebView (false), and the activity stays
        // open.
        assertFalse(client(a).shouldOverrideUrlLoading(a.c_4, AUTH + "#code=x"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void authorisedLoginErrNo() throws Exception {
        WebViewActivity a = open();
        // An errNo of -301 cancels with code -205.
        prompt(a, action("action_authorized_login", "{\"errNo\":-301}"));
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals(-205, shadowOf(a).getResultIntent().getIntExtra("extra_oauth_result_code", 0));
        a = open();
        // errNo 80103 leaves the activity open.
        prompt(a, action("action_authorized_login", "{\"errNo\":80103}"));
        assertFalse(a.isFinishing());
        a = open();
        // With no errNo, the token and state succeed, and the JSON scope is expected to be basic.
        prompt(a, action("action_authorized_login", "{\"access_token\":\"t1\",\"state\":\"s1\"}"));
        assertEquals(-1, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("extra_oauth_result_json"));
        assertEquals("t1 s1 basic", json.getString("accessToken") + " " + json.getString("state") + " " + json.getString("scope"));
    }

    @Test
    public void invalidJsonCancelsPrompt() {
        WebViewActivity a = open();
        // Cut-off JSON gets a cancelled prompt. The next prompt is still answered (confirmed 1),
        // and the activity does not finish.
        assertEquals("cancelled", prompt(a, "{\"action\":"));
        assertEquals("confirmed 1", prompt(a, action("action_is_support", "action_cancel")));
        assertFalse(a.isFinishing());
    }
}
