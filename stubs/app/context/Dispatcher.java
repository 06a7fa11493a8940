// Stand-in for the shrunk coroutine library's CoroutineDispatcher: runs blocks somewhere.
package app.context;

import app.coroutine.ExecutionContext;

public interface Dispatcher extends ExecutionContext {
    boolean isDispatchNeeded(ExecutionContext context);

    void dispatch(ExecutionContext context, Runnable block);
}
