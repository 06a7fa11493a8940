// Stand-in for the BeiZi fusion SDK's interstitial ad (see AdStub).
package com.beizi.fusion;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd extends AdStub {
    private final InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId, InterstitialAdListener listener, long timeoutMillis) {
        super(context, placementId, timeoutMillis);
        this.listener = listener;
    }

    public void setAdVersion(int adVersion) {
        this.adVersion = adVersion;
    }

    public void loadAd() {
        load("");
    }

    @Override
    void fill() {
        listener.onAdLoaded();
    }

    @Override
    void fail(int code) {
        listener.onAdFailed(code);
    }

    public void showAd(Activity activity) {
        play(listener::onAdShown, listener::onAdClick, listener::onAdClosed);
    }
}
