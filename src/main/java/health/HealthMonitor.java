/*
 * A singleton whose volatile installed flag lets every thread see the latest value without a lock;
 * nothing in this class sets it.
 */
package health;

/** Guards the one-time installation of the crash handler. */
public final class HealthMonitor {
    public static final HealthMonitor INSTANCE = new HealthMonitor();
    public static volatile boolean installed;

    private HealthMonitor() {
    }
}
