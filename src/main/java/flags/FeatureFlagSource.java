/*
 * Reads the http.proxyHost system property on each call; only a non-empty value counts as a proxy
 * being set.
 */
package flags;

/** Whether traffic is sent through a configured HTTP proxy (integrity code k-05). */
public final class FeatureFlagSource {
    private FeatureFlagSource() {
    }

    public static boolean isEnabled() {
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.isEmpty();
    }
}
