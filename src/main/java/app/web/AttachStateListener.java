/*
 * Reapplies the system bar appearance each time the watched view is attached to a window;
 * detaching does nothing.
 */
package app.web;

import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final SystemBarsController controller;

    public AttachStateListener(SystemBarsController controller) {
        this.controller = controller;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        this.controller.applyBarAppearance();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
