/*
 * Wraps a call to reportState in a Runnable so it can be posted. The target is held as Object and
 * cast only when the task runs.
 */
package androidx.compose.material.ripple;

import app.web.SystemBarsController;

/** Kind 17 redraws the system bars of a controller on the UI thread. */
public final class BarsRedrawTask implements Runnable {
    public final Object target;
    public final int kind;

    public BarsRedrawTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((SystemBarsController) target).reportState();
    }
}
