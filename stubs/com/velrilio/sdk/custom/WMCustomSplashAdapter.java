// Stand-in for the mediation SDK's splash adapter base: the show call and the splash callbacks.
package com.velrilio.sdk.custom;

import android.view.ViewGroup;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.Map;

public abstract class WMCustomSplashAdapter extends WMCustomAdapter {
    public abstract void showAd(ViewGroup container, Map<String, Object> localExtras);

    public void callSplashAdShow() {
        call("callSplashAdShow", null);
    }

    public void callSplashAdClick() {
        call("callSplashAdClick", null);
    }

    public void callSplashAdClosed() {
        call("callSplashAdClosed", null);
    }

    public void callSplashAdShowError(WMAdapterError error) {
        call("callSplashAdShowError", error);
    }
}
