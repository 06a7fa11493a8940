/*
 * Holds one immutable set of ad settings: vendor, app id, four placement ids, option flags, load
 * timeout and cache lifetime. toJson turns an instance into a nested JSON object, and the
 * companion supplies a fixed default instance.
 */
package ad.reward

import org.json.JSONObject

data class AdConfig(
    val configVersion: Int,

    val vendor: String,

    val enabled: Boolean,

    val appId: String,

    val rewardPid: String,

    val interstitialPid: String,

    val fullScreenPid: String,

    val splashPid: String,

    val debug: Boolean,

    val preloadAtLaunch: Boolean,

    val adultContentEnabled: Boolean,

    val personalizedAdsEnabled: Boolean,

    val loadTimeoutMillis: Long,

    val cacheTtlSeconds: Long
) {
    /**
     * Builds the object by chaining, since org.json's put returns the same JSONObject; placement
     * ids go under "placements", the five options under "options", and loadTimeoutMillis is
     * written under the key "loadTimeoutMs".
     */
    fun toJson(): JSONObject = JSONObject()
        .put("configVersion", configVersion)
        .put("vendor", vendor)
        .put("enabled", enabled)
        .put("appId", appId)
        .put("placements", JSONObject()
            .put("reward", rewardPid)
            .put("interstitial", interstitialPid)
            .put("fullScreen", fullScreenPid)
            .put("splash", splashPid))
        .put("options", JSONObject()
            .put("debug", debug)
            .put("preloadAtLaunch", preloadAtLaunch)
            .put("adultContentEnabled", adultContentEnabled)
            .put("personalizedAdsEnabled", personalizedAdsEnabled)
            .put("loadTimeoutMs", loadTimeoutMillis))
        .put("cacheTtlSeconds", cacheTtlSeconds)

    companion object {
        // JvmField exposes DEFAULT to Java as a static field of AdConfig rather than through the
        // Companion object.
        @JvmField
        val DEFAULT = AdConfig(
            configVersion = 0,
            vendor = "bazyadx",
            enabled = true,
            appId = "YOUR_APP_ID",
            rewardPid = "YOUR_REWARD_PLACEMENT_ID",
            interstitialPid = "",
            fullScreenPid = "",
            splashPid = "",
            debug = false,
            preloadAtLaunch = true,
            adultContentEnabled = true,
            personalizedAdsEnabled = true,
            loadTimeoutMillis = 30000,
            cacheTtlSeconds = 3600
        )
    }
}
