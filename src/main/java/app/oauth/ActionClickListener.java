/*
 * Click handler for the web view activity whose action is fixed by its mode at construction. Mode
 * 0 calls into a member of the activity, and any other mode opens the device settings screen in a
 * new task.
 */
package app.oauth;

import android.content.Intent;
import android.view.View;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Only 0 is singled out; every other value takes the settings branch.
     */
    public final int mode;
    public final WebViewActivity activity;

    public ActionClickListener(WebViewActivity webViewActivity, int i) {
        this.mode = i;
        this.activity = webViewActivity;
    }

    // Mode 0 delegates to the activity; any other mode opens the system settings.
    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.c_4.f();
                break;
            default:
                // This action string equals Settings.ACTION_SETTINGS.
                Intent intent = new Intent("android.settings.SETTINGS");
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                this.activity.startActivity(intent);
                break;
        }
    }
}
