// Stand-in for the mediation SDK's screen helper (com.velrilio.sdk.common.util.UIUtils).
package com.velrilio.sdk.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class UIUtils {
    private static DisplayMetrics real(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getRealWidth(Context context) {
        return real(context).widthPixels;
    }

    public static int getRealHeight(Context context) {
        return real(context).heightPixels;
    }

    public static int px2dip(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }
}
