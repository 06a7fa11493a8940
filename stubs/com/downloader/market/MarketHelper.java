// Stand-in for the download library's market helper: opens the installed app an ad points at.
package com.downloader.market;

import android.content.Intent;

import com.downloader.model.AdInfo;

public final class MarketHelper {
    private MarketHelper() {
    }

    /** Starts the app's launcher activity; false when the app is not installed. */
    public static boolean openApp(AdInfo adInfo) {
        Intent intent = adInfo.context.getPackageManager().getLaunchIntentForPackage(adInfo.packageName);
        if (intent == null) {
            return false;
        }
        adInfo.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
