/*
 * Result of parseEndpoints: a non-null reason marks rejection, leaving endpoints empty.
 */
package app.endpoint

internal data class EndpointValidation(
    @JvmField
    val endpoints: List<APIEndpoint> = emptyList(),
    @JvmField
    val reason: String? = null,
)
