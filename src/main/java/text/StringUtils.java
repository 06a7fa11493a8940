/*
 * Static string helpers for prefix and suffix tests, blankness, trimming, length limits,
 * case-insensitive comparison and number parsing; each works on the text passed in and returns a
 * new value.
 */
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

    public static boolean isBlank(CharSequence text) {
        // An empty text never enters the loop and so counts as blank. Character.isWhitespace does
        // not treat U+00A0 as whitespace, so a non-breaking space is not blank.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Kotlin's isNullOrBlank. */
    public static boolean isNullOrBlank(CharSequence text) {
        return text == null || isBlank(text);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        // Both ends move inward; all-whitespace text stops at start == end and yields an empty
        // sequence.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static String trimEnd(String text, char trailing) {
        int end = text.length();
        // Every trailing copy is removed: trimEnd("a//", '/') gives "a" and trimEnd("///", '/')
        // gives "".
        while (end > 0 && text.charAt(end - 1) == trailing) {
            end--;
        }
        return text.substring(0, end);
    }

    public static boolean contains(CharSequence text, char c) {
        return text.toString().indexOf(c) >= 0;
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /** At most the first max characters. */
    public static String limitLength(int max, String text) {
        // max counts UTF-16 chars: limitLength(3, "abcdef") gives "abc", and a shorter text is
        // returned unchanged.
        return text.length() <= max ? text : text.substring(0, max);
    }

    public static String truncate(int max, String text) {
        return limitLength(max, text);
    }

    /** Like Kotlin's equals(other, ignoreCase = true): two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        // A null a matches only a null b; a null b against a non-null a gives false.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The decimal int the text holds, or null when it holds none. */
    public static Integer toIntOrNull(String s) {
        // Text that is not a decimal int, or one outside the int range such as "2147483648", gives
        // null.
        return kotlin.text.StringsKt.toIntOrNull(s);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // A prefix longer than the text makes regionMatches return false.
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        // A suffix longer than the text gives a negative offset, for which regionMatches returns
        // false.
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    public static Long toLongOrNull(String text) {
        // Works like toIntOrNull, but over the long range.
        return kotlin.text.StringsKt.toLongOrNull(text);
    }
}
