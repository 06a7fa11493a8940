package app.endpoint

/**
 * Endpoint as built by parseEndpoints, where baseUrl is a bare origin.
 */
data class APIEndpoint(
    val id: String,
    val name: String,
    val baseUrl: String,
    val kind: EndpointKind,
)
