package app.web;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Returns false for every other key, so normal handling continues.
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    // Consumes the back key (KEYCODE_BACK) so the dialog cannot be dismissed with it.
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
