/*
 * When run, it casts owner to HeartbeatClient and calls sendHeartbeat with the detailed flag, so
 * an owner of any other type throws ClassCastException.
 */
package com.beizi.fusion;

import app.endpoint.HeartbeatClient;

/** Kind 2 runs one heartbeat, detailed or not, on the heartbeat executor. */
public final class HeartbeatTask implements Runnable {
    public final int kind;
    public final boolean detailed;
    public final Object owner;

    public HeartbeatTask(int kind, boolean detailed, Object owner) {
        this.kind = kind;
        this.detailed = detailed;
        this.owner = owner;
    }

    @Override
    public void run() {
        ((HeartbeatClient) owner).sendHeartbeat(detailed);
    }
}
