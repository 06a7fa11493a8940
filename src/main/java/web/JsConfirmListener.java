/*
 * Dialog button listener that confirms the held JavaScript result on any button click, so the
 * page's pending confirm() call returns true.
 */
package web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsConfirmListener implements DialogInterface.OnClickListener {

    public final JsResult jsResult;

    public JsConfirmListener(final JsResult jsResult) {
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int type) {
        this.jsResult.confirm();
    }
}
