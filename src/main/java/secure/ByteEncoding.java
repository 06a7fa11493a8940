/*
 * Converts between bytes and the URL-safe Base64 alphabet, which uses - and _ in place of + and /,
 * so the text needs no escaping inside URLs.
 */
package secure;

import java.util.Base64;

/** URL-safe Base64 without padding, the text form of sealed envelopes, guards and stored tokens. */
public final class ByteEncoding {
    private ByteEncoding() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Throws IllegalArgumentException for text that is not URL-safe Base64. */
    public static byte[] decode(String text) {
        // The decoder also accepts input that still has = padding.
        return Base64.getUrlDecoder().decode(text);
    }
}
