/*
 * Turns the buttons of the dialog asking whether to open the app through the app market into
 * actions. Every path ends by finishing the delegate activity, so the activity lives only as long
 * as the dialog.
 */
package com.ss.android.downloadlib.activity;

import android.content.DialogInterface;

import com.downloader.dialog.DialogBuilder;
import com.downloader.event.EventReporter;
import com.downloader.market.MarketHelper;
import com.downloader.model.AdInfo;
import com.downloader.util.ActivityUtils;

public final class MarketDialogListener implements DialogBuilder.OnDialogClickListener {
    public final TTDelegateActivity activity;
    public final AdInfo adInfo;

    public MarketDialogListener(TTDelegateActivity delegateActivity, AdInfo adInfo) {
        this.activity = delegateActivity;
        this.adInfo = adInfo;
    }

    @Override
    public final void onPositiveClick(DialogInterface dialogInterface) {
        MarketHelper.openApp(this.adInfo);
        TTDelegateActivity delegateActivity = this.activity;
        // Dismisses only while the activity is still alive; the activity is finished either way.
        if (!delegateActivity.isFinishing()) {
            dialogInterface.dismiss();
        }
        ActivityUtils.finishSafely(delegateActivity);
    }

    @Override
    public final void onNegativeClick(DialogInterface dialogInterface) {
        // Records the refusal with the ad attached before tearing the dialog down.
        EventReporter.getInstance().report("market_openapp_cancel", this.adInfo);
        TTDelegateActivity delegateActivity = this.activity;
        if (!delegateActivity.isFinishing()) {
            dialogInterface.dismiss();
        }
        ActivityUtils.finishSafely(delegateActivity);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Dismissing the dialog without a button reports nothing and only finishes the activity.
        ActivityUtils.finishSafely(this.activity);
    }
}
