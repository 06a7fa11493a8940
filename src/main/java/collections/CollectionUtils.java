/*
 * Static list helpers; each one either returns a new ArrayList or reads its input without changing
 * it.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Kotlin collection helpers the app calls from Java. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * A shallow copy: the elements themselves are shared with the input.
     */
    public static ArrayList copyOf(Collection items) {
        return new ArrayList(items);
    }

    /**
     * A null first element also gives null, which cannot be told apart from an empty list.
     */
    public static Object firstOrNull(List items) {
        return items.isEmpty() ? null : items.get(0);
    }

    public static Object last(List items) {
        // An empty list throws IndexOutOfBoundsException, since the index becomes -1.
        return items.get(items.size() - 1);
    }

    public static ArrayList plus(Collection items, Object element) {
        // Copies the input first, so the input collection is left unchanged.
        ArrayList result = new ArrayList(items);
        result.add(element);
        return result;
    }

    /** Joins with the separator; a non-null prefix or postfix wraps the result. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int defaults) {
        // A null prefix or postfix adds nothing; for example, items 1 and 2 with separator ", "
        // and prefix [ give [1, 2 followed by the postfix.
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            // Each item is appended by its string form, and a null item appends the text null.
            builder.append(item);
            first = false;
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }

    /** The size of a collection, or 10 for any other iterable: an initial list capacity. */
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
