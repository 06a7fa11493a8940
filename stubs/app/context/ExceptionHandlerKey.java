// Stand-in for the shrunk coroutine library's CoroutineExceptionHandler.Key.
package app.context;

public final class ExceptionHandlerKey {
    public static final ExceptionHandlerKey INSTANCE = new ExceptionHandlerKey();

    private ExceptionHandlerKey() {
    }
}
