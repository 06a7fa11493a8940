/*
 * Immutable description of one API endpoint: identifier, display name, base URL and kind.
 */
package app.endpoint

data class APIEndpoint(
    @JvmField
    val id: String,
    @JvmField
    val name: String,
    @JvmField
    val baseUrl: String,
    @JvmField
    val kind: EndpointKind,
)
