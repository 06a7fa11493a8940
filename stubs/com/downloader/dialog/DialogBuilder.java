// Stand-in for the download library's dialog builder; only its button-listener type is used.
package com.downloader.dialog;

import android.content.DialogInterface;

public final class DialogBuilder {
    private DialogBuilder() {
    }

    public interface OnDialogClickListener {
        void onPositiveClick(DialogInterface dialog);

        void onNegativeClick(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }
}
