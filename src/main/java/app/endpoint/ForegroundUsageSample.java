/*
 * Immutable value for one usage reading: the active and read seconds still to report, plus the
 * whole-second totals they were cut from. UsageTracker.snapshot builds it. HeartbeatClient sends
 * the deltas and uses the totals as the upper bound when it advances the baselines.
 */
package app.endpoint;

public final class ForegroundUsageSample {
    /**
     * Seconds not yet acknowledged, from 0 to 120 as snapshot produces them.
     */
    public final int activeSeconds;
    public final int readSeconds;
    /**
     * Total active seconds since tracking began; a baseline is never moved past this value.
     */
    public final long activeTotalSeconds;
    public final long readTotalSeconds;

    public ForegroundUsageSample(int activeSeconds, int readSeconds, long activeTotalSeconds, long readTotalSeconds) {
        this.activeSeconds = activeSeconds;
        this.readSeconds = readSeconds;
        this.activeTotalSeconds = activeTotalSeconds;
        this.readTotalSeconds = readTotalSeconds;
    }

    public String toString() {
        int active = this.activeSeconds;
        int read = this.readSeconds;
        long activeTotal = this.activeTotalSeconds;
        long readTotal = this.readTotalSeconds;
        StringBuilder sb = new StringBuilder("ForegroundUsageSample(activeSeconds=");
        sb.append(active);
        sb.append(", readSeconds=");
        sb.append(read);
        sb.append(", activeTotalSeconds=");
        sb.append(activeTotal);
        sb.append(", readTotalSeconds=");
        sb.append(readTotal);
        sb.append(")");
        return sb.toString();
    }

    public int hashCode() {
        int activeHash = Integer.hashCode(this.activeSeconds) * 31;
        int combined = (activeHash + this.readSeconds) * 31;
        int activeTotalHash = Long.hashCode(this.activeTotalSeconds);
        // Standard 31-based combination of all four fields, consistent with equals, which compares
        // the same four.
        return Long.hashCode(this.readTotalSeconds) + ((activeTotalHash + combined) * 31);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ForegroundUsageSample)) {
            return false;
        }
        ForegroundUsageSample foregroundUsageSample = (ForegroundUsageSample) other;
        return this.activeSeconds == foregroundUsageSample.activeSeconds && this.readSeconds == foregroundUsageSample.readSeconds && this.activeTotalSeconds == foregroundUsageSample.activeTotalSeconds && this.readTotalSeconds == foregroundUsageSample.readTotalSeconds;
    }
}
