// Stand-in for a shrunk library helper (hash combining and string joining emitted by the compiler).
package androidx.compose.animation;

public final class c {
    private c() {
    }

    /** (acc + value) * multiplier: one step of a data-class hashCode. */
    public static int c(int value, int acc, int multiplier) {
        return (acc + value) * multiplier;
    }

    /** (acc + text.hashCode()) * multiplier. */
    public static int i(String text, int acc, int multiplier) {
        return (acc + text.hashCode()) * multiplier;
    }

    public static String t(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }
}
