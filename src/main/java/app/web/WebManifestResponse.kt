package app.web

/**
 * Only hasUpdate, updateType and resources are always present. Element type of resources is
 * unchecked.
 */
data class WebManifestResponse(
    val hasUpdate: Boolean,
    val webVersion: String?,
    val buildNo: Long?,
    val minNativeVersion: Int?,
    val minBridgeVersion: Int?,
    val entry: String?,
    val updateType: String,
    val force: Boolean?,
    val gray: Int?,
    val resources: List<*>,
    val updatePolicy: UpdatePolicy?
)
