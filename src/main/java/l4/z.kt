/*
 * Suspending step driven by kind. With kind 0 it reacts to an l0 value by ordinal, either
 * collecting upstream into shared or passing initialValue to shared.i. Otherwise it maps a q0
 * value to one of three paths: direct collection, a pipeline whose items rerun this class with
 * kind 0, or waiting through j0.h before collecting.
 */
package l4

import kotlin.coroutines.EmptyCoroutineContext

internal class z(
    private val kind: Int,
    private val upstream: h_2,
    private val shared: t0,
    private val initialValue: Float?
) {
    /**
     * Holds the latest argument passed to run.
     */
    private var lastEmission: Any? = null

    suspend fun run(maybeLast: Any?) {
        lastEmission = maybeLast
        when (kind) {
            0 -> when ((maybeLast as l0).ordinal) {
                0 -> upstream.collect(shared)
                // ordinal 1 needs no action
                2 -> {
                    if ((initialValue as Any?) === j0.a) {
                        shared.c()
                        throw NullPointerException()
                    }
                    shared.i(initialValue)
                }
            }
            else -> {
                val started = maybeLast as q0
                if (started === m0.a) {
                    upstream.collect(shared)
                    return
                }
                if (started !== m0.b) {
                    val source = m4.l_2(o0(started, null), shared.h(), EmptyCoroutineContext, -2, 1)
                    var pipeline: h_2 = q(source, p0(2, null), 0)
                    if (pipeline !is r0) {
                        pipeline = g_2(pipeline, k_2.a)
                    }
                    if (pipeline !is r0) {
                        pipeline = if (pipeline is g_2 && pipeline.b === k_2.a) pipeline else g_2(pipeline, k_2.a)
                    }
                    // Each command from the pipeline runs in a new kind-0 instance that shares
                    // upstream, shared and initialValue.
                    j0.f(pipeline) { command -> z(0, upstream, shared, initialValue).run(command) }
                    return
                }
                // wait for the first matching count before collecting
                j0.h(shared.h(), y(2, null))
                upstream.collect(shared)
            }
        }
    }
}
