// Stand-ins for the shrunk kotlinx.coroutines flow internals that l4.z (the sharing step of
// shareIn/stateIn) names. They run on plain Kotlin suspend functions: each operator handles the
// values in turn, and collectLatest (j0.f) lets each block finish instead of cancelling it.
package l4

/** FlowCollector */
fun interface FlowCollector {
    suspend fun emit(value: Any?)
}

/** Flow */
fun interface h_2 {
    suspend fun collect(collector: FlowCollector)
}

/** StateFlow */
fun interface r0 : h_2

/** SharingStarted; [m0] holds Eagerly (a) and Lazily (b) */
interface q0

object m0 {
    val a = object : q0 {}
    val b = object : q0 {}
}

/** SharingCommand */
enum class l0 { START, STOP, STOP_AND_RESET_REPLAY_CACHE }

/** MutableSharedFlow keeping the last [replay] values; [subscribers] is its subscriber count */
class t0(private val replay: Int) : FlowCollector {
    @JvmField val replayCache = ArrayList<Any?>()
    /**
     * h() emits this count once and then ends, unlike kotlinx.coroutines, whose subscriptionCount
     * StateFlow follows every change and never completes.
     */
    @JvmField var subscribers = 0

    override suspend fun emit(value: Any?) {
        i(value)
    }

    /** tryEmit: nobody waits here, so the value always goes in */
    fun i(value: Any?): Boolean {
        replayCache.add(value)
        if (replayCache.size > replay) replayCache.removeAt(0)
        return true
    }

    /** resetReplayCache */
    fun c() = replayCache.clear()

    /** subscriptionCount, as it is now */
    fun h(): r0 = r0 { it.emit(subscribers) }
}

/** NO_VALUE (a), collectLatest (f), first (h) */
object j0 {
    val a = Any()

    suspend fun f(flow: h_2, action: suspend (Any?) -> Unit) = flow.collect { action(it) }

    private class Found(val value: Any?) : RuntimeException()

    suspend fun h(flow: h_2, predicate: y): Any? {
        try {
            flow.collect { if (predicate.invoke(it)) throw Found(it) }
        } catch (found: Found) {
            return found.value
        }
        throw NoSuchElementException("Expected at least one element matching the predicate")
    }
}

/** WhileSubscribed(0, 0)'s command block: START while anyone subscribes, else reset */
class o0(val started: q0, completion: Any?) {
    suspend fun invoke(collector: FlowCollector, count: Any?) =
        collector.emit(if (count as Int > 0) l0.START else l0.STOP_AND_RESET_REPLAY_CACHE)
}

/** kind 2: the dropWhile predicate "not START" */
class p0(val kind: Int, completion: Any?) {
    fun invoke(value: Any?) = value !== l0.START
}

/** kind 2: the predicate "count > 0" */
class y(val kind: Int, completion: Any?) {
    fun invoke(value: Any?) = value as Int > 0
}

/** dropWhile */
class q(private val upstream: h_2, private val predicate: p0, kind: Int) : h_2 {
    override suspend fun collect(collector: FlowCollector) {
        var matched = false
        upstream.collect {
            if (matched || !predicate.invoke(it)) {
                matched = true
                collector.emit(it)
            }
        }
    }
}

/** distinctUntilChanged with equivalence [b] */
class g_2(private val upstream: h_2, @JvmField val b: (Any?, Any?) -> Boolean) : h_2 {
    override suspend fun collect(collector: FlowCollector) {
        var last: Any? = j0.a
        upstream.collect {
            if (last === j0.a || !b(last, it)) {
                last = it
                collector.emit(it)
            }
        }
    }
}

/** the default equivalence (a) */
object k_2 {
    val a: (Any?, Any?) -> Boolean = { x, y -> x == y }
}
