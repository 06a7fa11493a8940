/*
 * Receives the page's ready signal and posts a BundleUpdateTask to the activity's main handler,
 * carrying the web version, paint time and white-screen flag; it does no work on the calling
 * thread.
 */
package web;

import app.web.BundleUpdateTask;

import com.ralrotix.literature.MainActivity;

/** The page's appReady: handled on the main thread as the launch of the current bundle. */
public final class AppReadyListener {
    public final MainActivity activity;

    public AppReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    public void invoke(String webVersion, int h5PaintMs, boolean whiteScreen) {
        activity.mainHandler.post(new BundleUpdateTask(activity, h5PaintMs, whiteScreen, webVersion));
    }
}
