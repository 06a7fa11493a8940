/*
 * Exposes the monotonic System.nanoTime clock as a shared function value.
 */
package app.endpoint

internal object NanoTimeFunction {
    @JvmField
    val nanoTimeSource: () -> Long = System::nanoTime
}
