// Stand-in for the shrunk copy of OkHttp's internal Util helpers; hands on to okhttp3.internal.Util.
package http;

import java.io.Closeable;

import okhttp3.internal.Util;

public final class HttpUtil {
    public static final String userAgent = Util.userAgent;

    private HttpUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        Util.closeQuietly(closeable);
    }

    public static int delimiterOffset(String s, int start, int end, char delimiter) {
        return Util.delimiterOffset(s, delimiter, start, end);
    }

    /** Kotlin's defaults call: bit 2 of mask takes start as 0, bit 4 takes end as the length. */
    public static int delimiterOffsetDefault(String s, char delimiter, int start, int end, int mask) {
        return Util.delimiterOffset(s, delimiter, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? s.length() : end);
    }

    public static int indexOfFirstNonWhitespace(String s, int start, int end) {
        return Util.indexOfFirstNonAsciiWhitespace(s, start, end);
    }

    public static int indexOfLastNonWhitespace(String s, int start, int end) {
        return Util.indexOfLastNonAsciiWhitespace(s, start, end);
    }
}
