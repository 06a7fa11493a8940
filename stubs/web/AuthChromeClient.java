package web;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Stand-in for the sign-in SDK's chrome client: page prompts go to JsPromptRunnable, alerts to a
// dialog whose button confirms them through JsConfirmListener.
public final class AuthChromeClient extends WebChromeClient {
    public final RewardAdManager authView;

    public AuthChromeClient(RewardAdManager authView) {
        this.authView = authView;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        new JsPromptRunnable(this, message, result, new String[1]).run();
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new JsConfirmListener(result)).show();
        return true;
    }
}
