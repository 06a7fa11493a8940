// Stand-in for the download library's activity helper.
package com.downloader.util;

import android.app.Activity;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Finishes the activity unless it is null or already finishing. */
    public static void finishSafely(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
