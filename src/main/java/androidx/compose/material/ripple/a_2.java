package androidx.compose.material.ripple;

import app.web.SystemBarsController;

/** Kind 17 redraws the system bars of a controller on the UI thread. */
public final class a_2 implements Runnable {
    public final Object target;
    public final int kind;

    public a_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((SystemBarsController) target).reportState();
    }
}
