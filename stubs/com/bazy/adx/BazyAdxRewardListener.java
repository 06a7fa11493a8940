// Stand-in for the Bazy ADX SDK's reward listener (com.bazy.adx): the callbacks the app receives.
package com.bazy.adx;

import com.bazy.adx.domain.BazyAdxError;

public interface BazyAdxRewardListener {
    void onRewardAdLoaded(String pid);

    void onRewardAdLoadError(String pid, BazyAdxError error);

    void onRewardAdShowError(String pid, BazyAdxError error);

    void onRewardAdPlayStart();

    void onRewardVerify(String transId, AdRewardVerify verify);

    void onRewardAdPlayEnd();

    void onRewardAdClosed();

    void onRewardAdClicked();
}
