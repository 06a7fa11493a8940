/*
 * Runs one of three background jobs chosen by action. Action 0 refetches the reward ad config when
 * the cache has expired. Action 1 prepares a bundle off the main thread and posts either its load
 * or its error back through the main handler. Any other value reports a forced launch and rolls
 * back a pending bundle. Results reach the activity only through its callbacks and posts.
 */
package app.web

import com.ralrotix.literature.MainActivity
import org.json.JSONObject

class ConfigFetchTask(
    private val activity: MainActivity,
    private val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            0 -> fetchRewardConfig(activity)

            1 -> {
                val bundle = runCatching {
                    activity.bundleManager.prepareBundle()
                }

                bundle.onSuccess { prepared ->
                    activity.mainHandler.post {
                        activity.loadBundle(prepared)
                    }
                }

                bundle.exceptionOrNull()?.let { error ->
                    activity.mainHandler.post {
                        activity.showLaunchError(error)
                    }
                }
            }

            else -> {
                activity.reportLaunch(0, true)

                if (activity.currentBundle?.kind == BundleSource.PENDING) {
                    activity.rollbackPendingBundle()
                }
            }
        }
    }

    private fun fetchRewardConfig(activity: MainActivity) {
        val bridge = activity.rewardAdBridge
        val store = bridge.configStore
        // The saved_at timestamp and the TTL are read under the store lock. A missing or zero
        // timestamp always fetches; otherwise a fetch is due when elapsed time falls outside [0,
        // ttl), so a negative elapsed value also fetches. Example: a 300 s TTL gives 300000 ms, so
        // 299999 ms skips and 300000 ms fetches.
        val shouldFetch = synchronized(store.lock) {
            val lastFetchAt = store.prefs.getLong("saved_at", 0L)
            if (lastFetchAt <= 0L) {
                true
            } else {
                val ttlMs = store.loadConfig().cacheTtlSeconds * 1000L
                val elapsed = System.currentTimeMillis() - lastFetchAt
                elapsed !in 0 until ttlMs
            }
        }

        if (!shouldFetch) {
            activity.onRewardConfigChecked(false)
            return
        }

        val freshConfig = runCatching {
            bridge.logger.loadAdConfig()
        }.getOrNull()

        if (freshConfig == null) {
            activity.onRewardConfigChecked(false)
            return
        }

        // The fresh config is saved before any comparison, so it is stored even when no current
        // config exists.
        store.saveConfig(freshConfig)

        val current = bridge.config
        if (current == null) {
            activity.onRewardConfigChecked(false)
            return
        }

        // Only appId and rewardPid count as a change.
        val changed = freshConfig.appId != current.appId ||
            freshConfig.rewardPid != current.rewardPid

        if (changed) {
            JSONObject()
                .put("oldAppId", current.appId)
                .put("newAppId", freshConfig.appId)
                .put("oldPid", current.rewardPid)
                .put("newPid", freshConfig.rewardPid)
        }

        activity.onRewardConfigChecked(changed)
    }
}
