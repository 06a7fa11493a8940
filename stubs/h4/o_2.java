// Stand-in for a shrunk library helper: Kotlin's startsWith with an ignoreCase flag.
package h4;

public final class o_2 {
    private o_2() {
    }

    public static boolean E(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
