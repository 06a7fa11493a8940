/*
 * An immutable triple of first, last and step that answers membership directly and hands iteration
 * to IntRangeIterator.
 */
package ranges;

/** The ints from first to last (inclusive) by step, like Kotlin's IntProgression. */
public final class IntSpan implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntSpan(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public boolean contains(int value) {
        // The bounds are taken in either order, then the distance from first must be a whole
        // number of steps. First 1, last 9, step 2 contains 5, since (5 - 1) % 2 is 0, but not 4.
        return value >= Math.min(first, last) && value <= Math.max(first, last) && (value - first) % step == 0;
    }

    /** Steps from first towards last, assuming a positive step. */
    @Override
    public IntRangeIterator iterator() {
        return new IntRangeIterator(first, last, step);
    }
}
