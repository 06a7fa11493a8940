package app.web

/**
 * How the server wants a bundle update handled; every field is optional.
 */
data class UpdatePolicy(
    val autoDownload: Boolean?,
    val wifiOnly: Boolean?,
    val maxRetry: Int?,
    val allowBackgroundDownload: Boolean?,
    val switchTiming: String?
)
