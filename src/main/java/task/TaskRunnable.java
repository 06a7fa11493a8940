/*
 * Runs one of three jobs, chosen by kind, against the owner passed in. The owner is cast to the
 * type that kind expects, so a mismatched owner throws ClassCastException. Kind 1 reposts itself
 * on the heartbeat client's handler, kind 2 acts on the sign-in view, and kind 3 starts a
 * background thread whose result is posted back to the activity's main handler. Any other kind
 * does nothing.
 */
package task;

import android.util.Log;

import app.endpoint.HeartbeatClient;
import app.oauth.DelayedClickListener;
import app.web.LaunchBundle;

import com.ralrotix.literature.MainActivity;

import web.RewardAdManager;

/**
 * One runnable for three owners, picked by kind: 1 the heartbeat tick (HeartbeatClient), 2 the
 * sign-in view's delayed click (DelayedClickListener), 3 MainActivity's task 60 s after start.
 */
public final class TaskRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public TaskRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1: {
                // The heartbeat tick: one beat, then the next after the interval the server set.
                HeartbeatClient client = (HeartbeatClient) this.owner;
                // Returning without reposting is what stops the chain once the client is no longer
                // running.
                if (!client.running) {
                    return;
                }
                client.scheduleHeartbeat(false);
                // Reposting this same runnable makes the tick repeat. The interval is read on
                // every tick, so a new value applies from the next one.
                client.mainHandler.postDelayed(this, client.heartbeatIntervalMs);
                return;
            }
            case 2: {
                // The sign-in title bar's back button, run on the UI thread: back through the auth
                // view's history, and with none left the sign-in ends as cancelled.
                RewardAdManager authView = ((DelayedClickListener) this.owner).activity.c_4;
                if (authView.canGoBack()) {
                    authView.goBack();
                } else {
                    authView.cancelLogin();
                }
                return;
            }
            case 3: {
                // MainActivity's task: the hot-update check, off the main thread. A downloaded
                // update is loaded as the pending bundle.
                MainActivity activity = (MainActivity) this.owner;
                new Thread(() -> {
                    try {
                        LaunchBundle update = activity.bundleManager.checkUpdate();
                        // A null result means there is no update, so nothing is posted.
                        if (update != null) {
                            // Both steps run on the main thread in this order, so pendingBundle
                            // already names the bundle that loadBundle is loading.
                            activity.mainHandler.post(() -> {
                                activity.pendingBundle = update;
                                activity.loadBundle(update);
                            });
                        }
                    } catch (Throwable error) {
                        Log.w("RalrotixWebShell", "H5 update check failed", error);
                    }
                }).start();
                return;
            }
            default:
                return;
        }
    }
}
