/*
 * Array helpers: the first element, or null for an empty array, and the concatenation of a
 * transform applied to each byte, which must return a CharSequence or the cast throws.
 */
package collections;

import kotlin.jvm.functions.Function1;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static Object firstOrNull(Object[] items) {
        return items.length == 0 ? null : items[0];
    }

    public static String joinToString(byte[] bytes, Function1 transform) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append((CharSequence) transform.invoke(b));
        }
        return builder.toString();
    }
}
