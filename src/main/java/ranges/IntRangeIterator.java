/*
 * Yields the ints of an ascending progression by keeping the next value and a precomputed hasMore
 * flag, which nextInt updates before it returns.
 */
package ranges;

import java.util.Iterator;

/** Walks an IntSpan: hasMore tells whether nextInt has a value left. */
public final class IntRangeIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    private int next;

    public IntRangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        // A first greater than last gives an empty walk from the start.
        this.hasMore = first <= last;
    }

    public int nextInt() {
        int value = next;
        // The second test stops on int overflow: with last = Integer.MAX_VALUE and step 1, the sum
        // after MAX_VALUE wraps negative, so the walk ends there.
        hasMore = value + step <= last && value + step > value;
        // next may wrap past the last value, but hasMore is false by then.
        next = value + step;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
