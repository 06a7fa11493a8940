// Stand-in for the shrunk coroutine library's HandlerContext (Dispatchers.Main on Android):
// posts every block to its handler.
package app.threading;

import android.os.Handler;

import app.context.Dispatcher;
import app.coroutine.ExecutionContext;

public final class HandlerDispatcher implements Dispatcher {
    public final Handler handler;

    public HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isDispatchNeeded(ExecutionContext context) {
        return true;
    }

    @Override
    public void dispatch(ExecutionContext context, Runnable block) {
        // A refused post is dropped; kotlinx cancels and reroutes it.
        handler.post(block);
    }
}
