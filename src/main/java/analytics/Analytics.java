/*
 * A copy-on-write list shared by the whole process, so it can be read while another thread adds to
 * it.
 */
package analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sinks for diagnostic events; the app keeps none registered. */
public final class Analytics {
    public static final List events = new CopyOnWriteArrayList();

    private Analytics() {
    }
}
