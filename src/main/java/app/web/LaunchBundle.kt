package app.web

/**
 * BundleUpdateTask checks kind to decide whether this bundle is still PENDING.
 */
data class LaunchBundle(
    val kind: BundleState,
    val version: String,
    val entryUrl: String,
    val readAccessUrl: String
)
