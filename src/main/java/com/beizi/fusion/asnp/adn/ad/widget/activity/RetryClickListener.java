/*
 * A click first dismisses and forgets any dialog the activity has stored, then loads the
 * activity's current bundle again through loadBundle.
 */
package com.beizi.fusion.asnp.adn.ad.widget.activity;

import android.view.View;

import com.ralrotix.literature.MainActivity;

/** Kind 3: the launch-error dialog's retry button reloads the current bundle. */
public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public RetryClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (activity.errorDialog != null) {
            activity.errorDialog.dismiss();
            // Cleared so that later checks see no dialog open.
            activity.errorDialog = null;
        }
        // With no current bundle, the click only closes the dialog.
        if (activity.currentBundle != null) {
            activity.loadBundle(activity.currentBundle);
        }
    }
}
