/*
 * Always throws an ArithmeticException; it never returns normally.
 */
package collections;

public final class CountOverflow {
    private CountOverflow() {
    }

    public static void throwCountOverflow() {
        throw new ArithmeticException("Count overflow has happened.");
    }
}
