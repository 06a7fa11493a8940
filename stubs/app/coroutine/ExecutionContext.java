// Stand-in for the shrunk coroutine library's context type (kotlinx CoroutineContext as the
// dispatcher code names it): a context that may hold elements such as an exception handler.
package app.coroutine;

public interface ExecutionContext {
}
