// Stand-in for the shrunk coroutine library's CoroutineExceptionHandler.
package app.context;

import app.coroutine.ExecutionContext;

public interface ExceptionHandler {
    void handleException(ExecutionContext context, Throwable exception);
}
