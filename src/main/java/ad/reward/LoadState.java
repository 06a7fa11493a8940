/*
 * Four load states: idle, initializing, ready and failed.
 */
package ad.reward;

public enum LoadState {
    IDLE,
    INITIALIZING,
    READY,
    FAILED
}
