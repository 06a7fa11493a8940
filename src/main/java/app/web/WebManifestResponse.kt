/*
 * Parsed reply to a web update manifest query; the nullable fields can be null, while hasUpdate,
 * updateType and resources always hold a value.
 */
package app.web

data class WebManifestResponse(
    @JvmField
    val hasUpdate: Boolean,
    @JvmField
    val webVersion: String?,
    @JvmField
    val buildNo: Long?,
    @JvmField
    val minNativeVersion: Int?,
    @JvmField
    val minBridgeVersion: Int?,
    @JvmField
    val entry: String?,
    @JvmField
    val updateType: String,
    @JvmField
    val force: Boolean?,
    @JvmField
    val gray: Int?,
    @JvmField
    val resources: List<*>,
    @JvmField
    val updatePolicy: UpdatePolicy?
)
