// Not an SDK name: the shared part of the stand-ins for the BeiZi fusion ad SDK's ad objects
// (RewardedVideoAd, SplashAd, InterstitialAd, NativeAd, NativeUnifiedAd). A load answers on the main
// looper; a shown ad plays its events there once. Static settings let a host make loads fail, and a
// hook tells it what the SDK was asked.
package com.beizi.fusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.function.Consumer;

public abstract class AdStub {
    /** Non-zero: loads fail with this SDK error code. */
    public static int failCode;
    /** Loads throw, as the SDK does when it is not set up. */
    public static boolean throwOnLoad;
    /** Native loads answer with no ad. */
    public static boolean emptyFill;
    /** The eCPM a filled ad reports. */
    public static int ecpm = 150;
    /** Told of each request made to the SDK. */
    public static Consumer<String> log = s -> { };

    final Context context;
    final String placementId;
    final long timeoutMillis;
    int adVersion = 1;
    private String bidResponse;
    private boolean loaded, destroyed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdStub(Context context, String placementId, long timeoutMillis) {
        this.context = context;
        this.placementId = placementId;
        this.timeoutMillis = timeoutMillis;
    }

    void log(String what) {
        log.accept(getClass().getSimpleName() + " " + placementId + ": " + what);
    }

    void load(String what) {
        log("load" + what + " timeout=" + timeoutMillis + "ms version=" + adVersion + (bidResponse == null ? "" : " bidResponse=" + bidResponse));
        if (throwOnLoad) {
            throw new IllegalStateException("SDK not initialised");
        }
        int code = failCode;
        post(() -> {
            if (code != 0) {
                fail(code);
            } else {
                loaded = true;
                fill();
            }
        });
    }

    abstract void fill();

    abstract void fail(int code);

    void post(Runnable r) {
        handler.post(() -> {
            if (!destroyed) {
                r.run();
            }
        });
    }

    /** Plays the events of one showing in order; the ad is used up. */
    void play(Runnable... events) {
        log("show");
        loaded = false;
        for (Runnable r : events) {
            post(r);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getECPM() {
        return ecpm;
    }

    public void setBidResponse(String bidResponse) {
        this.bidResponse = bidResponse;
    }

    public void sendWinNotificationWithInfo(Map<String, Object> info) {
        log("win notice " + info);
    }

    public void sendLossNotificationWithInfo(Map<String, Object> info) {
        log("loss notice " + info);
    }

    public void destroy() {
        log("destroy");
        destroyed = true;
        loaded = false;
    }
}
