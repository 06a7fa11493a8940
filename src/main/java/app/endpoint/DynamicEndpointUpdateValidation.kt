package app.endpoint

/**
 * When rejected, version is null, endpoints empty, reason names the check.
 */
internal data class DynamicEndpointUpdateValidation(
    val accepted: Boolean,
    val reason: String,
    val version: Int?,
    val endpoints: List<APIEndpoint>,
)
