// Stand-in for a shrunk library helper: Kotlin's isNullOrBlank.
package h4;

import text.StringUtils;

public final class h_2 {
    private h_2() {
    }

    public static boolean P(CharSequence text) {
        return text == null || StringUtils.isBlank(text);
    }
}
