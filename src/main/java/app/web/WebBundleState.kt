package app.web

data class WebBundleState(
    @JvmField val stableVersion: String?,
    @JvmField val pendingVersion: String?,
    @JvmField val lastGoodVersion: String?,
    @JvmField val entry: String
) {
    companion object {
        /**
         * No versions are recorded yet, and loading starts from index.html.
         */
        @JvmField
        val DEFAULT = WebBundleState(null, null, null, "index.html")

        /** [copy] for Java: a field whose bit is set in [mask] (1 stable, 2 pending, 4 lastGood, 8 entry) is kept from [s]. */
        @JvmStatic
        fun copy(s: WebBundleState, stable: String?, pending: String?, lastGood: String?, entry: String?, mask: Int) = WebBundleState(
            if (mask and 1 != 0) s.stableVersion else stable,
            if (mask and 2 != 0) s.pendingVersion else pending,
            if (mask and 4 != 0) s.lastGoodVersion else lastGood,
            if (mask and 8 != 0) s.entry else entry!!
        )
    }
}
