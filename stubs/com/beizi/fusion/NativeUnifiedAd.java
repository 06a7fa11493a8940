// Stand-in for the BeiZi fusion SDK's self-rendered native ad (see AdStub).
package com.beizi.fusion;

import android.content.Context;

public class NativeUnifiedAd extends AdStub {
    private final NativeUnifiedAdListener listener;

    public NativeUnifiedAd(Context context, String placementId, NativeUnifiedAdListener listener, long timeoutMillis, int adVersion) {
        super(context, placementId, timeoutMillis);
        this.listener = listener;
        this.adVersion = adVersion;
    }

    public void setHideAdLogo(boolean hide) {
        log("hideAdLogo " + hide);
    }

    public void loadAd() {
        load("");
    }

    @Override
    void fill() {
        listener.onAdLoaded(emptyFill ? null : new NativeUnifiedAdResponse(context, placementId, listener));
    }

    @Override
    void fail(int code) {
        listener.onAdFailed(code);
    }

    public void resume() {
        log("resume");
    }
}
