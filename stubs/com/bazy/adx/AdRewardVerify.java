// Stand-in for the Bazy ADX SDK's reward verification result (com.bazy.adx).
package com.bazy.adx;

public final class AdRewardVerify {
    private final boolean reward;

    public AdRewardVerify(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
