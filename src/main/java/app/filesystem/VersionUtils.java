/*
 * Stateless helpers that order version strings part by part and start a task on a fresh thread.
 */
package app.filesystem;

/** Bundle version order and the background runner. */
public final class VersionUtils {
    private VersionUtils() {
    }

    /**
     * True when version is strictly newer than base, comparing dot-separated parts as numbers
     * (a missing part counts as 0), e.g. 2026.09.12.006 is newer than 2026.09.12.005.
     */
    public static boolean isNewer(String version, String base) {
        String[] a = version.split("\\.");
        String[] b = base.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? part(a[i]) : 0;
            long y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions are not newer, and neither is 1.0 against 1, since the missing part reads
        // as 0.
        return false;
    }

    private static long part(String text) {
        // Non-digits are dropped within a part, so 3rc1 reads as 31 and a part with no digits
        // reads as 0.
        String digits = text.replaceAll("\\D", "");
        // A part with too many digits for a long throws NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static void runAsync(Runnable task) {
        // Each call starts a new, unpooled thread; nothing waits for it.
        new Thread(task).start();
    }
}
