package task;

import app.oauth.DelayedClickListener;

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
            case 1:
                // Heartbeat tick and reschedule: the lead's branch.
                return;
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
            case 3:
                // MainActivity's task: the lead's branch.
                return;
            default:
                return;
        }
    }
}
