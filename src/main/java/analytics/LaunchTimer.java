/*
 * Fixes the process start time, in elapsed-realtime milliseconds, once when the class loads,
 * beside an atomic flag that lets one thread claim the report.
 */
package analytics;

import android.os.Process;

import java.util.concurrent.atomic.AtomicBoolean;

/** When this process started, and whether its launch has been reported. */
public final class LaunchTimer {
    public static final long startTime = Process.getStartElapsedRealtime();
    public static final AtomicBoolean reported = new AtomicBoolean(false);

    private LaunchTimer() {
    }
}
