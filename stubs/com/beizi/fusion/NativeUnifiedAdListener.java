// Stand-in for the BeiZi fusion SDK's self-rendered native listener.
package com.beizi.fusion;

public interface NativeUnifiedAdListener {
    void onAdLoaded(NativeUnifiedAdResponse response);

    void onAdFailed(int errorCode);

    void onAdShown();

    void onAdClick();
}
