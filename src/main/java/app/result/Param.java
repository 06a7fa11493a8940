/*
 * An immutable pair of untyped values; callers cast each field back to what they stored.
 */
package app.result;

/** Two values returned together. */
public final class Param {
    public final Object first;
    public final Object second;

    public Param(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
