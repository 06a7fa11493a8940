package app.endpoint

/**
 * A non-null reason means rejection, and endpoints is then empty.
 */
internal data class EndpointValidation(
    val endpoints: List<APIEndpoint> = emptyList(),
    val reason: String? = null,
)
