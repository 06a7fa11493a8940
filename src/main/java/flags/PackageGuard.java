/*
 * Holds one path-prefix constant in a class that cannot be instantiated.
 */
package flags;

public final class PackageGuard {
    /** Where an app's data directory lives; its last segment must be the package name. */
    public static final String EXPECTED_PACKAGE = "/data/";

    private PackageGuard() {
    }
}
