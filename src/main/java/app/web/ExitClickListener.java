/*
 * Closes the dialog, clears the activity's errorDialog reference, and shuts the app down:
 * finishAffinity finishes the activity and those below it in the task, then System.exit ends the
 * process.
 */
package app.web;

import android.app.AlertDialog;
import android.view.View;

import com.ralrotix.literature.MainActivity;

public final class ExitClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity activity;

    public ExitClickListener(AlertDialog alertDialog, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        MainActivity mainActivity = this.activity;
        mainActivity.errorDialog = null;
        mainActivity.finishAffinity();
        System.exit(0);
        // Reached only if System.exit returns.
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }
}
