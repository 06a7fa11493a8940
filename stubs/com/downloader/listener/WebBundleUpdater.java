// Stand-in for the download library's result listener of a delegate-activity request.
package com.downloader.listener;

public interface WebBundleUpdater {
    void onSuccess();

    void onError(String reason);
}
