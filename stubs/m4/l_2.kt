// Stand-in for the shrunk kotlinx.coroutines ChannelFlowTransformLatest (transformLatest): runs the
// transform for each value in turn; context, capacity and overflow are not used here.
package m4

import kotlin.coroutines.CoroutineContext
import l4.FlowCollector
import l4.h_2
import l4.o0

class l_2(private val transform: o0, private val flow: h_2, context: CoroutineContext, capacity: Int, onBufferOverflow: Int) : h_2 {
    override suspend fun collect(collector: FlowCollector) = flow.collect { transform.invoke(collector, it) }
}
