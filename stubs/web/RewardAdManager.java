package web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import app.callback.OAuthCallback;
import app.oauth.OAuthResultCallback;
import app.oauth.OAuthSuccessResult;

import com.google.gson.internal.bind.TargetHolder;

import java.util.HashMap;

// Stand-in for the sign-in SDK's auth web view: the page actions it answers, its error panel,
// load timeout and the listeners the host activity sets.
public class RewardAdManager extends WebView {
    // Page action names by handler kind (JsPromptRunnable); kinds 2 and 3 are not offered.
    private static final String[] ACTIONS = {"action_set_title", "action_go_back", null, null,
            "action_authorized_login", "action_is_support", "action_close", "action_cancel"};
    public static int instanceCount;
    public final HashMap<String, BundleState> actionHandlers = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LoadTimeoutTask timeoutTask = new LoadTimeoutTask(this);
    public long timeoutMillis = 15000;
    public View errorView;
    public OAuthResultCallback titleCallback;
    public OAuthCallback authListener;
    public boolean showLogin;
    public JsPromptResult pendingPromptResult;
    public TargetHolder callbackHolder;

    public RewardAdManager(Context context) {
        super(context);
        instanceCount++;
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i] != null) {
                actionHandlers.put(ACTIONS[i], new BundleState(this, i));
            }
        }
    }

    public static void onLoadError(RewardAdManager view) {
        view.handler.post(new ViewStateTask(view, 1));
    }

    // The retry button: loads the page again.
    public void f() {
        reload();
    }

    public void close() {
        ((Activity) getContext()).finish();
    }

    // The page's cancel: the listener ends the sign-in as cancelled by the user (-205).
    public void cancelLogin() {
        OAuthSuccessResult result = new OAuthSuccessResult();
        result.resultCode = -205;
        authListener.onFailure(result);
    }
}
