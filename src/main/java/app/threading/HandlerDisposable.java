/*
 * Cancels a scheduled task by removing it from its HandlerDispatcher's handler. Disposing after
 * the task has run, or a second time, has no further effect.
 */
package app.threading;

import android.os.Handler;

import app.context.Disposable;
import app.context.ScheduledTask;

public final class HandlerDisposable implements Disposable {
    public final HandlerDispatcher handler;
    public final ScheduledTask task;

    public HandlerDisposable(HandlerDispatcher handler, ScheduledTask task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public void dispose() {
        Handler handler = this.handler.handler;
        ScheduledTask runnable = this.task;
        handler.removeCallbacks(runnable);
    }
}
