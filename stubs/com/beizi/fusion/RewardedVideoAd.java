// Stand-in for the BeiZi fusion SDK's rewarded video ad (see AdStub).
package com.beizi.fusion;

import android.app.Activity;
import android.content.Context;

public class RewardedVideoAd extends AdStub {
    private final RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId, RewardedVideoAdListener listener, long timeoutMillis, int adVersion) {
        super(context, placementId, timeoutMillis);
        this.listener = listener;
        this.adVersion = adVersion;
    }

    public void setUserId(String userId) {
        log("userId " + userId);
    }

    public void setExtra(String extra) {
        log("extra " + extra);
    }

    public void loadAd() {
        load("");
    }

    @Override
    void fill() {
        listener.onRewardedVideoAdLoaded();
        listener.onRewardedVideoCacheSuccess();
    }

    @Override
    void fail(int code) {
        listener.onRewardedVideoAdFailedToLoad(code);
    }

    public void showAd(Activity activity) {
        play(listener::onRewardedVideoAdShown, listener::onRewardedVideoClick, listener::onRewardedVideoComplete,
                listener::onRewarded, listener::onRewardedVideoAdClosed);
    }
}
