/*
 * Holds the fields of one reward-ad request. toMap turns them into a single ordered map. equals,
 * hashCode and toString all cover the same five fields.
 */
package ad.reward;

import java.util.LinkedHashMap;
import java.util.Map;

import text.StringUtils;

public final class RewardAdPayload {
    public final String scene;
    public final String userId;
    public final String adWatchId;
    public final String pid;
    public final Object options;

    public RewardAdPayload(String scene, String userId, String adWatchId, String pid, Map options) {
        this.scene = scene;
        this.userId = userId;
        this.adWatchId = adWatchId;
        this.pid = pid;
        this.options = options;
    }

    public final LinkedHashMap<String, Object> toMap() {
        // The map starts as a copy of options, so the puts below override any option keys with the
        // same names, and insertion order is kept.
        LinkedHashMap linkedHashMap = new LinkedHashMap((Map) this.options);
        if (!StringUtils.isBlank(this.adWatchId)) {
            linkedHashMap.put("adWatchId", this.adWatchId);
        }
        // A non-blank userId is written under both "userId" and "uid". Blank ids and blank
        // adWatchIds are left out entirely.
        if (!StringUtils.isBlank(this.userId)) {
            linkedHashMap.put("userId", this.userId);
            linkedHashMap.put("uid", this.userId);
        }
        // scene is always written last, even when blank, and replaces any "scene" entry from
        // options.
        linkedHashMap.put("scene", this.scene);
        return linkedHashMap;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof RewardAdPayload) {
            RewardAdPayload rewardAdPayload = (RewardAdPayload) other;
            // The comparison calls equals on each field directly, so it assumes every field of
            // this instance is non-null.
            return this.scene.equals(rewardAdPayload.scene) && this.userId.equals(rewardAdPayload.userId) && this.adWatchId.equals(rewardAdPayload.adWatchId) && this.pid.equals(rewardAdPayload.pid) && this.options.equals(rewardAdPayload.options);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the same five fields that equals compares, so equal payloads always hash alike.
        return this.options.hashCode() + (((this.scene.hashCode() * 31 + this.userId.hashCode()) * 31 + this.adWatchId.hashCode()) * 31 + this.pid.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("RewardAdPayload(scene=").append(this.scene).append(", userId=").append(this.userId).append(", adWatchId=");
        builder.append(this.adWatchId).append(", pid=").append(this.pid).append(", options=");
        builder.append(this.options);
        builder.append(")");
        return builder.toString();
    }
}
