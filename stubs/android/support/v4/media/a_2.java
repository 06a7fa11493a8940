// Stand-in for a shrunk library helper: string concatenation emitted by the compiler.
package android.support.v4.media;

public final class a_2 {
    private a_2() {
    }

    /** prefix followed by the number, e.g. f(1, "node") is "node1". */
    public static String f(int number, String prefix) {
        return prefix + number;
    }
}
