// Stand-in for the BeiZi fusion SDK's splash listener.
package com.beizi.fusion;

public interface AdListener {
    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdLoaded();

    void onAdTick(long millis);
}
