// Stand-in for the Bazy ADX SDK's reward ad (com.bazy.adx): loads a known placement, reports it
// ready, and on show plays nothing but calls back start, reward, end, close and click, in that
// order, always on the main looper.
package com.bazy.adx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bazy.adx.domain.BazyAdxError;
import com.bazy.adx.req.BazyAdxRewardRequest;

import java.util.Map;
import java.util.UUID;

public final class BazyAdxReward {
    private final BazyAdxRewardRequest request;
    private final BazyAdxRewardListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean destroyed;

    public BazyAdxReward(Activity activity, BazyAdxRewardRequest request, BazyAdxRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadRewardAd() {
        if (BazyAdx.neverLoad) {
            return;
        }
        String pid = request.pid;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (BazyAdx.getInstance().appId == null) {
                listener.onRewardAdLoadError(pid, new BazyAdxError("1001", "SDK 未初始化"));
            } else if (!BazyAdx.PLACEMENTS.contains(pid)) {
                listener.onRewardAdLoadError(pid, new BazyAdxError("2001", "广告位不存在: " + pid));
            } else {
                ready = true;
                listener.onRewardAdLoaded(pid);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void show(Activity activity, Map<?, ?> options) {
        boolean wasReady = isReady();
        ready = false;
        main.post(() -> {
            if (!wasReady) {
                listener.onRewardAdShowError(request.pid, new BazyAdxError("3001", "广告未就绪"));
                return;
            }
            listener.onRewardAdPlayStart();
            listener.onRewardVerify(UUID.randomUUID().toString(), new AdRewardVerify(true));
            listener.onRewardAdPlayEnd();
            listener.onRewardAdClosed();
            listener.onRewardAdClicked();
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
