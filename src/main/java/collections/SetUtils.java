/*
 * Builds a read-only set that keeps first-seen order, and duplicates collapse; for example, a, b,
 * a gives a, b.
 */
package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    private SetUtils() {
    }

    public static Set of(Object[] items) {
        return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(items)));
    }
}
