/*
 * Holds the fixed gateway settings (base URL, app and site ids, platform, key id, native and
 * bridge versions, channel) in one shared INSTANCE.
 */
package app.endpoint;

public final class ApiEnvironment {
    public static final ApiEnvironment INSTANCE = new ApiEnvironment();
    public final String baseUrl = "http://203.0.113.10:8";
    public final String appId = "YOUR_APP_ID";
    public final int siteId = 2;
    public final String platform = "android";
    public final String gatewayKeyId = "s2-and-1";
    public final int nativeVersion = 4;
    public final int bridgeVersion = 7;
    public final String channel = "official";

    public String toString() {
        return "APIEnvironment(baseUrl=http://203.0.113.10:8, appId=YOUR_APP_ID, siteId=2, platform=android, gatewayKeyId=s2-and-1, nativeVersion=4, bridgeVersion=7, channel=official)";
    }

    public int hashCode() {
        // Every field is a constant, so the hash folds fixed per-field values with the usual 31
        // multiplier and is the same for every instance.
        int combined = ((((Integer.hashCode(2) + 1768316007) * 31 - 861391249) * 31 + 1366504589) * 31 + 4) * 31;
        return (Integer.hashCode(7) + combined) * 31 - 765289749;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any two ApiEnvironment objects compare equal. This matches hashCode, since no field can
        // differ.
        return obj instanceof ApiEnvironment;
    }
}
