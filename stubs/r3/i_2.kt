// Stand-in for the shrunk kotlinx.coroutines holder of EmptyCoroutineContext (a); hands on to kotlin-stdlib.
package r3

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object i_2 {
    val a: CoroutineContext = EmptyCoroutineContext
}
