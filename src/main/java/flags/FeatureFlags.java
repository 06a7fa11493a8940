/*
 * Keeps integrity findings in process-wide static state. record ORs a bit into flags and adds a
 * code to details, both under LOCK so the two stay in step; INSTANCE carries no state of its own.
 */
package flags;

import java.util.LinkedHashSet;

/** Integrity findings: one bit each in flags, and the codes of those that hit in details. */
public final class FeatureFlags {
    public static final FeatureFlags INSTANCE = new FeatureFlags();
    public static final Object LOCK = new Object();
    public static int flags;
    /**
     * Insertion-ordered, so codes are listed in the order they first hit, and a repeated code
     * keeps its first place.
     */
    public static final LinkedHashSet<String> details = new LinkedHashSet<>();

    private FeatureFlags() {
    }

    /** A hit sets the bit and lists the code once; a miss changes nothing. */
    public static void record(int bit, String code, boolean hit) {
        if (!hit) {
            return;
        }
        synchronized (LOCK) {
            // Bits only accumulate: record(1, ...) then record(2, ...) leaves flags at 3, and
            // nothing here clears them.
            flags |= bit;
            details.add(code);
        }
    }
}
