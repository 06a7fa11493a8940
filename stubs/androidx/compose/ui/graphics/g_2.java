// Stand-in for a shrunk library helper: string building and closing emitted by the compiler.
package androidx.compose.ui.graphics;

public final class g_2 {
    private g_2() {
    }

    public static String l(String prefix, Object value) {
        return prefix + value;
    }

    public static StringBuilder q(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /** Closes the resource. */
    public static void w(AutoCloseable resource) throws Exception {
        resource.close();
    }
}
