// Stand-in for the shrunk coroutine library's EmptyCoroutineContext: a context with no elements.
package app.coroutine;

public final class EmptyExecutionContext implements ExecutionContext {
    public static final EmptyExecutionContext INSTANCE = new EmptyExecutionContext();

    private EmptyExecutionContext() {
    }
}
