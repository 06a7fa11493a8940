/*
 * Arrays.asList wraps the array itself, so writes show through in both directions and the size is
 * fixed.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    public static List listOf(Object[] items) {
        return Arrays.asList(items);
    }
}
