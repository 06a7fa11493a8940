// Stand-in for the BeiZi fusion SDK's rewarded video listener.
package com.beizi.fusion;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoCacheSuccess();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdShown();

    void onRewardedVideoPlayError();

    void onRewardedVideoComplete();

    void onRewardedVideoClick();

    void onRewarded();

    void onRewardedVideoAdClosed();
}
