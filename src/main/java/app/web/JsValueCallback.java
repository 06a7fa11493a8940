/*
 * Forwards each received string to the activity's main handler as a PageReplyTask with mode 14, so
 * the value is handled on that handler's thread rather than the callback's.
 */
package app.web;

import android.webkit.ValueCallback;

import com.ralrotix.literature.MainActivity;

public final class JsValueCallback implements ValueCallback {
    public final MainActivity activity;

    public JsValueCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        MainActivity mainActivity = this.activity;
        mainActivity.mainHandler.post(new androidx.core.content.res.PageReplyTask(14, value, mainActivity));
    }
}
