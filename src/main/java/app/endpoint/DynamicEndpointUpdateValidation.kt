/*
 * Result of validateUpdate: acceptance flag, reason code, and version and endpoints only when
 * accepted.
 */
package app.endpoint

internal data class DynamicEndpointUpdateValidation(
    @JvmField
    val accepted: Boolean,
    @JvmField
    val reason: String,
    @JvmField
    val version: Int?,
    @JvmField
    val endpoints: List<APIEndpoint>,
)
