/*
 * Immutable description of a web bundle to load and its source kind.
 */
package app.web

data class LaunchBundle(
    @JvmField
    val kind: BundleSource,
    @JvmField
    val version: String,
    @JvmField
    val entryUrl: String,
    @JvmField
    val readAccessUrl: String
)
