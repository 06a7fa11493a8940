package app.web

data class WebBundleState(
    val stableVersion: String?,
    val pendingVersion: String?,
    val lastGoodVersion: String?,
    val entry: String
) {
    companion object {
        /**
         * No versions are recorded yet, and loading starts from index.html.
         */
        val DEFAULT = WebBundleState(null, null, null, "index.html")
    }
}
