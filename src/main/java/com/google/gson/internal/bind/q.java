package com.google.gson.internal.bind;

import ad.reward.AdxRewardManager;
import ad.reward.LoadSuccessTask;
import ad.reward.RewardErrorTask;
import ad.reward.RewardEventTask;

import com.bazy.adx.AdRewardVerify;
import com.bazy.adx.BazyAdxRewardListener;
import com.bazy.adx.domain.BazyAdxError;

/**
 * A holder whose field b holds what it serves. Built with the reward manager, it is the reward
 * SDK's listener: each SDK callback becomes a task the manager runs on the main thread.
 */
public final class q implements BazyAdxRewardListener {
    public Object b;

    public q(AdxRewardManager manager) {
        this.b = manager;
    }

    private AdxRewardManager manager() {
        return (AdxRewardManager) this.b;
    }

    @Override
    public void onRewardAdLoaded(String pid) {
        manager().runOnMain(new LoadSuccessTask(manager(), pid));
    }

    @Override
    public void onRewardAdLoadError(String pid, BazyAdxError error) {
        manager().runOnMain(new RewardErrorTask(manager(), error, pid, 1));
    }

    @Override
    public void onRewardAdShowError(String pid, BazyAdxError error) {
        manager().runOnMain(new RewardErrorTask(manager(), error, pid, 0));
    }

    @Override
    public void onRewardAdPlayStart() {
        manager().runOnMain(new RewardEventTask(manager(), 3));
    }

    @Override
    public void onRewardVerify(String transId, AdRewardVerify verify) {
        manager().runOnMain(new RewardErrorTask(transId, this, manager(), verify));
    }

    @Override
    public void onRewardAdPlayEnd() {
        manager().runOnMain(new RewardEventTask(manager(), 2));
    }

    @Override
    public void onRewardAdClosed() {
        manager().runOnMain(new RewardEventTask(manager(), 4));
    }

    @Override
    public void onRewardAdClicked() {
        manager().runOnMain(new RewardEventTask(manager(), 5));
    }
}
