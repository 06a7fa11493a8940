// Stand-in for the BeiZi fusion SDK's splash ad (see AdStub): shows a view in the given container.
package com.beizi.fusion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd extends AdStub {
    private final AdListener listener;

    public SplashAd(Context context, View skipView, String placementId, AdListener listener, long timeoutMillis) {
        super(context, placementId, timeoutMillis);
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        load(" " + width + "x" + height + "dp");
    }

    @Override
    void fill() {
        listener.onAdLoaded();
    }

    @Override
    void fail(int code) {
        listener.onAdFailedToLoad(code);
    }

    public void show(ViewGroup container) {
        View view = new View(context);
        container.addView(view);
        play(listener::onAdShown, () -> listener.onAdTick(0), listener::onAdClicked, () -> {
            container.removeView(view);
            listener.onAdClosed();
        });
    }

    public void cancel(Context context) {
        destroy();
    }
}
