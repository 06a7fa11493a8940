// Stand-in for the download library's ad record: the app an ad points at, and the context to act in.
package com.downloader.model;

import android.content.Context;

public final class AdInfo {
    public final Context context;
    public final String packageName;

    public AdInfo(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }
}
