/*
 * A process-wide switch that CrashReporter reads before it marks a crash; because it is atomic,
 * any thread may flip it.
 */
package health;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HealthFlags {
    /** Crash reporting is on for the life of the process. */
    public static final AtomicBoolean enabled = new AtomicBoolean(true);

    private HealthFlags() {
    }
}
