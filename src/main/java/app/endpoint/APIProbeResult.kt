/*
 * Outcome of probing one endpoint: availability flag plus an optional latency in milliseconds.
 */
package app.endpoint

data class APIProbeResult(
    @JvmField
    val endpoint: APIEndpoint,
    @JvmField
    val available: Boolean,
    @JvmField
    val latencyMilliseconds: Int?,
)
