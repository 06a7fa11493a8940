// Stand-in for the BeiZi fusion SDK's express native ad (see AdStub): fills with a view that reports
// shown once attached, a click on itself, and a close on its first child.
package com.beizi.fusion;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAd extends AdStub {
    private final NativeAdListener listener;

    public NativeAd(Context context, String placementId, NativeAdListener listener, long timeoutMillis, int adVersion) {
        super(context, placementId, timeoutMillis);
        this.listener = listener;
        this.adVersion = adVersion;
    }

    public void loadAd(float width, float height) {
        load(" " + width + "x" + height + "dp");
    }

    @Override
    void fill() {
        if (emptyFill) {
            listener.onAdLoaded(null);
            return;
        }
        FrameLayout view = new FrameLayout(context);
        View close = new View(context);
        view.addView(close);
        view.setOnClickListener(v -> listener.onAdClick());
        close.setOnClickListener(v -> listener.onAdClosed(view));
        view.post(listener::onAdShown);
        listener.onAdLoaded(view);
    }

    @Override
    void fail(int code) {
        listener.onAdFailed(code);
    }

    public void pause() {
        log("pause");
    }

    public void resume() {
        log("resume");
    }
}
