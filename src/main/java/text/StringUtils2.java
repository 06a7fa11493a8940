package text;

/** Kotlin's string comparison and number parsing as Java statics. */
public final class StringUtils2 {
    private StringUtils2() {
    }

    /** Like Kotlin's equals(other, ignoreCase = true): two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The decimal int the text holds, or null when it holds none. */
    public static Integer toIntOrNull(String s) {
        return kotlin.text.StringsKt.toIntOrNull(s);
    }
}
