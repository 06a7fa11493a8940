// Stand-in for the mediation SDK's native adapter base: native type and sub type, lifecycle, and load
// success with the ad data, whose own calls go to the same listener.
package com.velrilio.sdk.custom;

import android.app.Activity;

import java.util.List;

public abstract class WMCustomNativeAdapter extends WMCustomAdapter {
    /** 0 express, 1 self-rendered. */
    public int nativeAdType;
    public int nativeSubType;

    public int getNativeAdType() {
        return nativeAdType;
    }

    public int getNativeSubType() {
        return nativeSubType;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void callLoadSuccess(List<WMCustomNativeAdData> list) {
        for (WMCustomNativeAdData data : list) {
            data.listener = listener;
        }
        call("callLoadSuccess", list);
    }
}
