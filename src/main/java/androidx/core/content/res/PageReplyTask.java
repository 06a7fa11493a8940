/*
 * A posted Runnable that answers two kinds of page traffic. For kind 13, first is the JsBridge and
 * second the request, and the probe result or the error resolves the request's callback id. Any
 * other kind is the back-key answer, where first is the page's reply text and second the
 * MainActivity.
 */
package androidx.core.content.res;

import android.app.AlertDialog;

import app.bridge.BridgeRequest;
import app.bridge.JsBridge;
import app.web.BackKeyListener;
import app.web.DialogShowListener;

import com.nlyx.shop.by.R;
import com.ralrotix.literature.MainActivity;

/**
 * Kind 13 runs checkNetwork: probes every node and replies to the page. Kind 14 takes the page's
 * answer to the back key: handled, or ask whether to exit.
 */
public final class PageReplyTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PageReplyTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 13) {
            JsBridge bridge = (JsBridge) first;
            BridgeRequest request = (BridgeRequest) second;
            try {
                // Any Throwable from the probe, not only an Exception, becomes an error reply, so
                // the page's callback is always answered.
                bridge.resolveSuccess(request.callbackId, bridge.dataSource.nodeRegistry.probeAll());
            } catch (Throwable error) {
                String message = error.getLocalizedMessage();
                // The fixed text is used only when the error has no message of its own.
                bridge.resolveError(request.callbackId, message != null ? message : "checkNetwork failed");
            }
            return;
        }
        MainActivity activity = (MainActivity) second;
        // Cleared on every answer, whether handled or not.
        activity.backPressHandled = false;
        // Only the exact string true counts as handled; null or any other value shows the exit
        // dialog.
        if ("true".equals(first)) {
            return;
        }
        // Both buttons pass null listeners, so here they only dismiss the dialog; any further
        // handling rests with the listeners attached below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("确定退出吗？")
                .setPositiveButton("退出", null)
                .setNegativeButton("取消", null)
                .setOnKeyListener(new BackKeyListener())
                .create();
        dialog.setOnShowListener(new DialogShowListener(dialog, activity, 1));
        // Kept in errorDialog, the same field RetryClickListener dismisses and clears.
        activity.errorDialog = dialog;
        dialog.show();
    }
}
