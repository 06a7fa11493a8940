/*
 * After a dialog is shown, replaces its positive button's click handler. Mode 0 attaches a retry
 * listener, and any other mode attaches one that exits the app.
 */
package app.web;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrotix.literature.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public DialogShowListener(AlertDialog alertDialog, MainActivity mainActivity, int i) {
        this.mode = i;
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // This is done in onShow because AlertDialog buttons exist only once the dialog is shown.
        // A listener set on the button itself also stops the default dismiss on click.
        switch (this.mode) {
            case 0:
                this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new com.beizi.fusion.asnp.adn.ad.widget.activity.RetryClickListener(this.activity, 3));
                break;
            default:
                AlertDialog alertDialog = this.dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ExitClickListener(alertDialog, this.activity));
                break;
        }
    }
}
