/*
 * Mutable endpoint health record that starts UNKNOWN, with latency and check time unset.
 */
package app.endpoint

data class APIEndpointHealth(
    @JvmField
    var state: AvailabilityState = AvailabilityState.UNKNOWN,
    @JvmField
    var latencyMilliseconds: Int? = null,
    @JvmField
    var checkedAtMilliseconds: Long? = null,
)
