// Stand-in for the download library's callback registry: hands a request's outcome to the
// listener registered under its id, once.
package com.downloader.callback;

import com.downloader.listener.WebBundleUpdater;

import java.util.HashMap;
import java.util.Map;

public final class CallbackDispatcher {
    private static final Map<String, WebBundleUpdater> LISTENERS = new HashMap<>();

    private CallbackDispatcher() {
    }

    public static synchronized void register(String id, WebBundleUpdater listener) {
        LISTENERS.put(id, listener);
    }

    private static synchronized WebBundleUpdater take(String id) {
        return LISTENERS.remove(id);
    }

    public static void dispatchSuccess(String id) {
        WebBundleUpdater listener = take(id);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public static void dispatchFailure(String id, String reason) {
        WebBundleUpdater listener = take(id);
        if (listener != null) {
            listener.onError(reason);
        }
    }
}
