/*
 * Names an endpoint as primary or fallback, each with a lowercase text label.
 */
package app.endpoint;

public enum EndpointKind {
    PRIMARY("primary"),
    FALLBACK("fallback");

    public final String label;

    EndpointKind(String label) {
        this.label = label;
    }
}
