package app.web

/**
 * How the server wants a bundle update handled; every field is optional.
 */
data class UpdatePolicy(
    @JvmField
    val autoDownload: Boolean?,
    @JvmField
    val wifiOnly: Boolean?,
    @JvmField
    val maxRetry: Int?,
    @JvmField
    val allowBackgroundDownload: Boolean?,
    @JvmField
    val switchTiming: String?
)
