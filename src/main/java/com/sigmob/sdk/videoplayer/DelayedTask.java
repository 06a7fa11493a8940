/*
 * run branches on kind. Kind 1 fails a waiting reward caller when its load times out; any other
 * kind treats owner as the gateway client and asks its hook for a heartbeat. Both branches read
 * state as it stands when the task runs, not when it was posted.
 */
package com.sigmob.sdk.videoplayer;

import ad.reward.AdxRewardManager;
import ad.reward.RewardException;

import app.endpoint.HeartbeatClient;
import app.endpoint.LazyProvider;
import app.endpoint.SecureGatewayClient;

import core.FailedResult;

/**
 * A delayed task chosen by kind. Kind 1 is the load timeout of one reward load (owner the reward
 * manager, value the load id); kind 2 is the follow-up posted once after registration (owner the
 * gateway client), which asks for one detailed heartbeat.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final long value;
    public final Object owner;

    public DelayedTask(int kind, long value, Object owner) {
        this.kind = kind;
        this.value = value;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            AdxRewardManager manager = (AdxRewardManager) this.owner;
            // Only the newest load, still unanswered, times out.
            if (manager.lastLoadId == this.value && manager.pendingCallback != null) {
                // deliverResult clears pendingCallback and pendingRequest, so the caller gets this
                // failure and nothing more.
                manager.deliverResult(new FailedResult(new RewardException("激励广告加载超时")));
            }
            return;
        }
        // The heartbeat client registers itself as the gateway's hook; the heartbeat runs on its
        // own thread.
        LazyProvider hook = ((SecureGatewayClient) this.owner).rewardCallback;
        // With no hook registered, no heartbeat is requested.
        if (hook != null) {
            ((HeartbeatClient) hook.target).scheduleHeartbeat(true);
        }
    }
}
