// Stand-in for the shrunk copy of Kotlin's Closeable.closeFinally; hands on to kotlin-stdlib.
package io;

import java.io.Closeable;

public final class CloseableUtils {
    private CloseableUtils() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
