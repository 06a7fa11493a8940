// Stand-in for the shrunk coroutine library's AbstractCoroutineContextElement: an element is a
// context holding only itself, found under its key.
package app.coroutine;

public abstract class ContextElementBase implements ExecutionContext {
    public final Object key;

    protected ContextElementBase(Object key) {
        this.key = key;
    }
}
