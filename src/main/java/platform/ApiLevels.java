/*
 * Boxes the device's SDK_INT once at class load, for callers that compare API levels.
 */
package platform;

import android.os.Build;

public final class ApiLevels {
    /** This device's API level. */
    public static final Integer version = Build.VERSION.SDK_INT;

    private ApiLevels() {
    }
}
