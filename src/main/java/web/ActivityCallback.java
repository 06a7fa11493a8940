/*
 * Handles two page callbacks on the activity, chosen by kind. Kind 1 turns read-time tracking on
 * or off and settles the elapsed read time; any other kind sets the activity title on the UI
 * thread. It always returns null.
 */
package web;

import app.endpoint.UsageTracker;

import com.ralrotix.literature.MainActivity;

/** Kind 1 switches read-time tracking on the heartbeat's usage tracker; kind 2 sets the title. */
public final class ActivityCallback implements BridgeCallback {
    public final MainActivity activity;
    public final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        if (kind == 1) {
            boolean read = (Boolean) value;
            UsageTracker tracker = activity.clientHeartbeat.usageTracker;
            // Holding the tracker's lock makes the compare, the clock read and the updates one
            // step.
            synchronized (tracker) {
                // Setting the same value again changes nothing.
                if (tracker.trackRead != read) {
                    long now = ((Number) tracker.clock.invoke()).longValue();
                    // Time counts only while the tracker is active. Turning reading on marks its
                    // start, and turning it off adds the span: a start of 1000 and a now of 4500
                    // add 3500 ms.
                    if (tracker.active && read) {
                        tracker.readStartMs = now;
                    } else if (tracker.active) {
                        // max(0, ...) keeps a clock that stepped back from subtracting time.
                        tracker.readAccumMs += Math.max(0, now - tracker.readStartMs);
                    }
                    // The flag changes even while the tracker is inactive.
                    tracker.trackRead = read;
                }
            }
        } else {
            String title = (String) value;
            // runOnUiThread runs the change at once on the UI thread and posts it when called from
            // any other thread.
            activity.runOnUiThread(() -> activity.setTitle(title));
        }
        return null;
    }
}
