/*
 * Abstract base for one native load. Subclasses implement loading, bid notices, resume and pause,
 * and report through listener. Readiness is read from nativeAdDataList, so a subclass reports
 * ready only by adding data to it, and destroyAd undoes that.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One native load for NativeAdAdapter: the owning adapter (bidding settings), the listener told of
 * the result, and the data objects the load produced.
 */
public abstract class BzNativeAd {

    /** Told of each load's result; the price is the SDK's eCPM. */
    public interface AdListener {
        /**
         * The price is passed as an untyped Object.
         */
        void onNativeAdLoadSuccess(List<WMCustomNativeAdData> list, Object price);

        void onNativeAdFailToLoad(WMAdapterError error);
    }

    /**
     * Kept for subclasses to consult when they load and bid.
     */
    protected final WMCustomNativeAdapter nativeAdapter;
    protected final AdListener listener;
    /**
     * Filled by subclasses; isReady reads it and destroyAd empties it.
     */
    protected final List<WMCustomNativeAdData> nativeAdDataList = new ArrayList<>();

    protected BzNativeAd(WMCustomNativeAdapter adapter, AdListener listener) {
        this.nativeAdapter = adapter;
        this.listener = listener;
    }

    public abstract void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void notifyBiddingResult(WMBidResult result, Map<String, Object> info);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    /** Ready once the load has produced data. */
    public boolean isReady() {
        return !nativeAdDataList.isEmpty();
    }

    /**
     * A default a subclass can override; express rendering is on.
     */
    public boolean isExpressRender() {
        return true;
    }

    /**
     * Defaults to no channel object and, below, no media extras.
     */
    public Object getChannelObject() {
        return null;
    }

    public Map<String, Object> getMediaExtraOption() {
        return null;
    }

    /** Destroys and drops the loaded data. */
    public void destroyAd() {
        // Each data object is destroyed before the list is cleared, so isReady is false afterwards
        // and a second call does nothing.
        for (WMCustomNativeAdData data : nativeAdDataList) {
            data.destroy();
        }
        nativeAdDataList.clear();
    }
}
