/*
 * Where a launch bundle comes from: packaged assets, the stable download, or the pending download.
 */
package app.web;

public enum BundleSource {
    BUILT_IN,
    STABLE,
    PENDING
}
