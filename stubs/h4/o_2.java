// Stand-in for a shrunk library helper: Kotlin's startsWith with an ignoreCase flag.
package h4;

import text.StringUtils;

public final class o_2 {
    private o_2() {
    }

    public static boolean E(String text, String prefix, boolean ignoreCase) {
        return StringUtils.startsWith(text, prefix, ignoreCase);
    }
}
