package app.endpoint

/**
 * Mutable fields; state stays UNKNOWN until a check fills them.
 */
data class APIEndpointHealth(
    var state: AvailabilityState = AvailabilityState.UNKNOWN,
    var latencyMilliseconds: Int? = null,
    var checkedAtMilliseconds: Long? = null,
)
