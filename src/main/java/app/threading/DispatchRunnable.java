/*
 * A Runnable with two jobs, chosen by constructor. Kind 0 resumes a ResumableTask on a
 * HandlerDispatcher. Kind 1 works for a BoundedDispatcher: it runs its task, then keeps pulling
 * queued tasks from nextTask until none remain.
 */
package app.threading;

import app.context.Dispatcher;
import app.context.ExceptionHandling;
import app.context.ResumableTask;
import app.coroutine.EmptyExecutionContext;
import app.dispatch.BoundedDispatcher;

public final class DispatchRunnable implements Runnable {
    // 0 resumes a task on a handler dispatcher, 1 drains a bounded dispatcher's queue
    public final int kind;
    public final Dispatcher target;
    public Runnable task;

    public DispatchRunnable(ResumableTask resumableTask, HandlerDispatcher dispatcher) {
        this.kind = 0;
        this.task = resumableTask;
        this.target = dispatcher;
    }

    public DispatchRunnable(BoundedDispatcher boundedDispatcher, Runnable runnable) {
        this.kind = 1;
        this.target = boundedDispatcher;
        this.task = runnable;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ((ResumableTask) this.task).resumeOn((HandlerDispatcher) this.target);
                return;
            default:
                BoundedDispatcher boundedDispatcher = (BoundedDispatcher) this.target;
                Dispatcher dispatcher = boundedDispatcher.dispatcher;
                int count = 0;
                while (true) {
                    try {
                        this.task.run();
                    } catch (Throwable error) {
                        // A failing task goes to the exception handler, so it stops neither the
                        // worker nor the tasks after it.
                        ExceptionHandling.handle(EmptyExecutionContext.INSTANCE, error);
                    }
                    Runnable next = boundedDispatcher.nextTask();
                    if (next == null) {
                        return;
                    }
                    this.task = next;
                    count++;
                    // After 16 tasks in a row, hand the rest back to the dispatcher when it asks for it
                    if (count >= 16 && dispatcher.isDispatchNeeded(boundedDispatcher)) {
                        // The current task was fetched but has not run yet, so it runs first when
                        // the dispatcher calls this runnable again. count is local, so that run
                        // starts a fresh batch of 16.
                        dispatcher.dispatch(boundedDispatcher, this);
                        return;
                    }
                }
        }
    }
}
