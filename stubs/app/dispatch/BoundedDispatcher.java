// Stand-in for the shrunk coroutine library's LimitedDispatcher with parallelism 1: queues
// blocks and lets one DispatchRunnable worker at a time drain them on the underlying dispatcher.
package app.dispatch;

import app.context.Dispatcher;
import app.coroutine.ExecutionContext;
import app.threading.DispatchRunnable;

import java.util.ArrayDeque;

public final class BoundedDispatcher implements Dispatcher {
    public final Dispatcher dispatcher;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean working;

    public BoundedDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public boolean isDispatchNeeded(ExecutionContext context) {
        return true;
    }

    @Override
    public void dispatch(ExecutionContext context, Runnable block) {
        synchronized (queue) {
            queue.addLast(block);
            if (working) {
                return;
            }
            working = true;
            block = queue.removeFirst();
        }
        dispatcher.dispatch(this, new DispatchRunnable(this, block));
    }

    /** The next queued block, or null (and the worker stops) when none is left. */
    public Runnable nextTask() {
        synchronized (queue) {
            Runnable next = queue.pollFirst();
            working = next != null;
            return next;
        }
    }
}
