/*
 * A single-method callback that takes and returns Object, so each implementation casts the
 * argument to the type it expects.
 */
package web;

/** A one-argument handler the bridge calls for the page. */
public interface BridgeCallback {
    Object invoke(Object value);
}
