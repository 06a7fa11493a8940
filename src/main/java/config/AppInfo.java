/*
 * An immutable value holding four facts about the installed package, all set once in the
 * constructor and exposed as public final fields without checks.
 */
package config;

/** What the integrity payload tells of the installed package. */
public final class AppInfo {
    public final String packageName;
    public final String signature;
    public final String installer;
    /**
     * A long, so version codes past Integer.MAX_VALUE fit without truncation.
     */
    public final long versionCode;

    public AppInfo(String packageName, String signature, String installer, long versionCode) {
        this.packageName = packageName;
        this.signature = signature;
        this.installer = installer;
        this.versionCode = versionCode;
    }
}
