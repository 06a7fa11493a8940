// Stand-in for a shrunk library helper: the package-info flags of API 33.
package androidx.core.text.util;

import android.content.pm.PackageManager;

public final class b {
    private b() {
    }

    public static PackageManager.PackageInfoFlags d() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
