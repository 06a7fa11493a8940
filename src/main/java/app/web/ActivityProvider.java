/*
 * Function0 adapter that gives callers lazy access to the main activity; what it returns is fixed
 * by the mode chosen at construction.
 */
package app.web;

import android.webkit.WebView;

import core.Ok;

import com.ralrotix.literature.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityProvider implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public ActivityProvider(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    // Mode 0 returns the activity, mode 1 its web view; other modes reload the current bundle.
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return this.activity;
            case 1:
                WebView webView = this.activity.webView;
                // Null when the web view has not been created yet.
                return webView == null ? null : webView;
            default:
                MainActivity mainActivity = this.activity;
                LaunchBundle launchBundle = mainActivity.currentBundle;
                if (launchBundle != null) {
                    // Without a current bundle nothing is reloaded, but Ok.INSTANCE is still
                    // returned.
                    mainActivity.loadBundle(launchBundle);
                }
                return Ok.INSTANCE;
        }
    }
}
