/*
 * Runs after launch to settle a pending web bundle: it cancels the load timeout, reports the
 * launch, then either rolls the pending bundle back or promotes it to stable. It stops early
 * unless the current bundle is pending.
 */
package app.web

import com.ralrotix.literature.MainActivity

class BundleUpdateTask(
    private val activity: MainActivity,
    private val mode: Int,
    private val force: Boolean,
    private val expectedVersion: String?
) : Runnable {

    override fun run() {
        activity.mainHandler.removeCallbacks(activity.loadTimeoutTask)

        activity.reportLaunch(mode, force)

        val current = activity.currentBundle

        if (current?.kind != BundleSource.PENDING) {
            return
        }

        // A forced run or a version other than the expected one rolls back instead of promoting.
        if (force || expectedVersion != current.version) {
            activity.rollbackPendingBundle()
            return
        }

        val saved = runCatching {
            activity.bundleManager.markPendingAsStable()
        }

        if (saved.isSuccess) {
            activity.currentBundle = activity.currentBundle?.copy(kind = BundleSource.STABLE)
            activity.reportHotUpdate(true)
        }
        if (saved.exceptionOrNull() != null) {
            activity.rollbackPendingBundle()
        }
        activity.pendingBundle = null
    }
}
