package text;

/** Kotlin's string helpers as Java statics. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean startsWith(String s, String prefix) {
        return s.startsWith(prefix);
    }

    public static boolean endsWith(String s, String suffix) {
        return s.endsWith(suffix);
    }
}
