/*
 * One shared instance, reachable only through INSTANCE because the constructor is private;
 * AbstractList's add throws UnsupportedOperationException, so the list cannot change.
 */
package collections;

import java.util.AbstractList;

/** The shared immutable empty list. */
public final class EmptyList extends AbstractList {
    public static final EmptyList INSTANCE = new EmptyList();

    private EmptyList() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
