/*
 * Measures foreground ("active") time and, while trackRead is set, read time, in milliseconds from
 * a monotonic clock. setActive closes or opens a timing span. snapshot reports whole-second totals
 * minus the baselines, which HeartbeatClient advances after each acknowledged beat. Both methods
 * synchronize on the tracker, and HeartbeatClient takes the same monitor when it moves the
 * baselines.
 */
package app.endpoint;

import util.JsonFields;

import kotlin.jvm.functions.Function0;

public final class UsageTracker {
    public boolean active;
    public final Function0 clock;
    public long activeAccumMs;
    public long activeBaseline;
    public long activeStartMs;
    public long readAccumMs;
    public long readBaseline;
    public long readStartMs;
    public boolean trackRead;

    public UsageTracker() {
        Function0 clockSupplier = new SwitchSupplier(2);
        this.clock = clockSupplier;
    }

    public final synchronized void setActive(boolean active) {
        long activeElapsed;
        // A repeated call with the current state is ignored, so an open span is neither restarted
        // nor counted twice.
        if (this.active == active) {
            return;
        }
        long now = ((Number) this.clock.invoke()).longValue();
        if (this.active) {
            long activeAccum = this.activeAccumMs;
            long readElapsed = 0;
            // A negative span counts as 0, so a clock reading earlier than the start can never
            // shrink the total.
            if (now - this.activeStartMs >= 0) {
                activeElapsed = now - this.activeStartMs;
            } else {
                activeElapsed = 0;
            }
            this.activeAccumMs = activeAccum + activeElapsed;
            if (this.trackRead) {
                long readAccum = this.readAccumMs;
                if (now - this.readStartMs >= 0) {
                    readElapsed = now - this.readStartMs;
                }
                this.readAccumMs = readAccum + readElapsed;
            }
        }
        this.active = active;
        if (active) {
            this.activeStartMs = now;
            if (this.trackRead) {
                this.readStartMs = now;
            }
        }
    }

    // Seconds not yet acknowledged are capped at 120 per sample
    public final synchronized ForegroundUsageSample snapshot() {
        long now = ((Number) this.clock.invoke()).longValue();
        long activeAccum = this.activeAccumMs;
        long activeElapsed = 0;
        if (this.active && now - this.activeStartMs >= 0) {
            activeElapsed = now - this.activeStartMs;
        }
        long activeTotalMs = activeAccum + activeElapsed;
        long readAccum = this.readAccumMs;
        long readElapsed = 0;
        if (this.active && this.trackRead && now - this.readStartMs >= 0) {
            readElapsed = now - this.readStartMs;
        }
        long readTotalMs = readAccum + readElapsed;
        long activeTotal = activeTotalMs / 1000;
        long readTotal = readTotalMs / 1000;
        // E.g. a total of 250 s against baseline 100 reports 120; the other 30 s are reported
        // later, once the baseline has moved.
        return new ForegroundUsageSample((int) JsonFields.clamp(activeTotal - this.activeBaseline, 0L, 120L), (int) JsonFields.clamp(readTotal - this.readBaseline, 0L, 120L), activeTotal, readTotal);
    }
}
