// Stand-in for the shrunk coroutine library's DisposableHandle.
package app.context;

public interface Disposable {
    void dispose();
}
