/*
 * Acts as an uncaught-exception handler. While HealthFlags.enabled is set, it writes a crash mark
 * to the given preferences, and then it always hands the exception to the handler it was built
 * with, if that handler is not null.
 */
package health;

import android.content.SharedPreferences;

/**
 * Marks pending_crash before handing the exception on, so the next launch reports the crash.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * May be null; then the exception goes no further than the mark.
     */
    public final Thread.UncaughtExceptionHandler previous;
    public final SharedPreferences prefs;

    public CrashReporter(Thread.UncaughtExceptionHandler previous, SharedPreferences prefs) {
        this.previous = previous;
        this.prefs = prefs;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        if (HealthFlags.enabled.get()) {
            // commit, not apply: the process is about to die.
            prefs.edit().putBoolean("pending_crash", true).commit();
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
