// Stand-in for the shrunk coroutine library's handleCoroutineException: the context's own
// exception handler gets the exception, else the current thread's uncaught-exception handler.
package app.context;

import app.coroutine.ExecutionContext;

public final class ExceptionHandling {
    private ExceptionHandling() {
    }

    public static void handle(ExecutionContext context, Throwable exception) {
        if (context instanceof ExceptionHandler) {
            ((ExceptionHandler) context).handleException(context, exception);
            return;
        }
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
