// Stand-in for the mediation SDK's custom adapter base (not an SDK name): what the mediation hands an
// adapter (bidding type, bid timeout, header-bidding response, user id) and the calls the adapter makes
// back, each forwarded by name to the host-set listener.
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.BidPrice;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class WMCustomAdapter {
    /** -1 none, 0 server bidding (hbResponseStr), 1 client bidding (price before load success). */
    public int biddingType = -1;
    /** Seconds. */
    public int bidTimeout;
    public String hbResponseStr;
    public String userId;
    /** Receives each call back: its name and argument (or null). */
    public BiConsumer<String, Object> listener = (name, arg) -> { };

    protected void call(String name, Object arg) {
        listener.accept(name, arg);
    }

    public int getBiddingType() {
        return biddingType;
    }

    public int getBidTimeout() {
        return bidTimeout;
    }

    public String getHbResponseStr() {
        return hbResponseStr;
    }

    public String getUserId() {
        return userId;
    }

    public abstract void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras);

    public abstract boolean isReady();

    public abstract Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras);

    public Object getChannelObject() {
        return null;
    }

    public Map<String, Object> getMediaExtraOption() {
        return null;
    }

    public void destroyAd() {
    }

    public void callLoadSuccess() {
        call("callLoadSuccess", null);
    }

    public void callLoadFail(WMAdapterError error) {
        call("callLoadFail", error);
    }

    public void callLoadBiddingSuccess(BidPrice price) {
        call("callLoadBiddingSuccess", price);
    }
}
