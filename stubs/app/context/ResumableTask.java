// Stand-in for the shrunk coroutine library's CancellableContinuation (a runnable task):
// resumeOn resumes it undispatched on the given dispatcher.
package app.context;

public interface ResumableTask extends Runnable {
    void resumeOn(Dispatcher dispatcher);
}
