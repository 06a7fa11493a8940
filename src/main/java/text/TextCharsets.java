/*
 * Fixes UTF-8 as the charset for reading and writing text files, so reads and writes agree
 * whatever the device default is.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset text files are read and written in. */
public final class TextCharsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private TextCharsets() {
    }
}
