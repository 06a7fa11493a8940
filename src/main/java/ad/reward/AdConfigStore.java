/*
 * Stores the reward-ad config as JSON in private SharedPreferences and reads it back. loadConfig
 * parses the stored "config_json" string and returns AdConfig.DEFAULT when it is absent, blank or
 * fails to parse. saveConfig writes the JSON with a saved_at timestamp and updates cachedConfig
 * while holding lock. Other code, such as RewardLoadTask, fills cachedConfig lazily under the same
 * lock, so both paths agree on a single cached instance.
 */
package ad.reward;

import android.content.Context;
import android.content.SharedPreferences;

import analytics.Analytics;

import com.ralrotix.literature.MainActivity;

import core.FailedResult;
import core.Result;

import java.util.List;

import org.json.JSONObject;

import text.StringUtils;
import app.util.AppUtils;

public final class AdConfigStore {
    public final SharedPreferences prefs;
    public final Object lock;
    /**
     * Volatile so a read outside lock still sees the latest config written by saveConfig or a lazy
     * load.
     */
    public volatile AdConfig cachedConfig;

    public AdConfigStore(MainActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences("ralrotix_ad_config_v2", Context.MODE_PRIVATE);
        this.lock = new Object();
    }

    // Falls back to the default config when nothing is stored or the stored JSON cannot be parsed.
    public final AdConfig loadConfig() {
        String raw = this.prefs.getString("config_json", null);
        // A null or blank string skips parsing and goes straight to the default.
        if (raw != null && !StringUtils.isBlank(raw)) {
            Object parsed;
            try {
                AdConfig defaultConfig = AdConfig.DEFAULT;
                JSONObject json = new JSONObject(raw);
                parsed = AppUtils.parseConfig(json);
            } catch (Throwable exception) {
                parsed = new FailedResult(exception);
            }
            // parsed holds either the parsed config or a FailedResult, and exceptionOf returns the
            // throwable only in the failure case.
            Throwable ex = Result.exceptionOf(parsed);
            if (ex != null) {
                String message = ex.getLocalizedMessage();
                if (message == null) {
                    ex.toString();
                }
                List list = Analytics.events;
                return AdConfig.DEFAULT;
            }
            return (AdConfig) parsed;
        }
        return AdConfig.DEFAULT;
    }

    // Stores the config with the time it was saved; ConfigFetchTask reads saved_at against the TTL.
    public final void saveConfig(AdConfig config) {
        synchronized (this.lock) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a later loadConfig sees the new JSON.
            this.prefs.edit().putString("config_json", config.toJson().toString()).putLong("saved_at", System.currentTimeMillis()).apply();
            this.cachedConfig = config;
        }
    }
}
