package app.endpoint

/**
 * Outcome of one probe; latencyMilliseconds is nullable independently of available.
 */
data class APIProbeResult(
    val endpoint: APIEndpoint,
    val available: Boolean,
    val latencyMilliseconds: Int?,
)
