/*
 * Lists the states of an availability check, each with a lowercase text label.
 */
package app.endpoint;

public enum AvailabilityState {
    UNKNOWN("unknown"),
    CHECKING("checking"),
    AVAILABLE("available"),
    UNAVAILABLE("unavailable");

    public final String label;

    AvailabilityState(String label) {
        this.label = label;
    }
}
