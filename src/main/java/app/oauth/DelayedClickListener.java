/*
 * On click, posts a TaskRunnable built from this listener with mode 2 to the activity's UI thread.
 */
package app.oauth;

import android.view.View;

import task.TaskRunnable;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

public final class DelayedClickListener implements View.OnClickListener {
    public final WebViewActivity activity;
    public final View view;

    public DelayedClickListener(WebViewActivity webViewActivity, View view) {
        this.activity = webViewActivity;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is ignored; the task receives this listener, which holds the stored
        // activity and view.
        this.activity.runOnUiThread(new TaskRunnable(this, 2));
    }
}
