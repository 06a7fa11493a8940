/*
 * Fits two unrelated calls into Function0, chosen by kind. Kind 0 sends a detailed heartbeat on a
 * HeartbeatClient and returns Ok.INSTANCE. Any other kind returns the private "system_bar_colors"
 * preferences of a SystemBarsController's activity. The target must have the type its kind
 * expects, or invoke throws ClassCastException.
 */
package app.endpoint;

import android.content.Context;

import core.Ok;
import app.web.SystemBarsController;

import kotlin.jvm.functions.Function0;

public final class LazyProvider implements Function0 {
    public final int kind;
    public final Object target;

    public LazyProvider(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((HeartbeatClient) this.target).sendHeartbeat(true);
                return Ok.INSTANCE;
            default:
                return ((SystemBarsController) this.target).activity.getSharedPreferences("system_bar_colors", Context.MODE_PRIVATE);
        }
    }
}
