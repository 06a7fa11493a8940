// Stand-in for the mediation SDK's interstitial adapter base: the slot sub type, the show call and its callbacks.
package com.velrilio.sdk.custom;

import android.app.Activity;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomInterstitialAdapter extends WMCustomAdapter {
    /** The slot sub type the mediation hands over. */
    public int interstitialAdType;

    public int getInterstitialAdType() {
        return interstitialAdType;
    }

    public abstract void showAd(Activity activity, HashMap<String, String> showConfig, Map<String, Object> localExtras);

    public void callVideoAdShow() {
        call("callVideoAdShow", null);
    }

    public void callVideoAdClick() {
        call("callVideoAdClick", null);
    }

    public void callVideoAdClosed() {
        call("callVideoAdClosed", null);
    }

    public void callVideoAdPlayError(WMAdapterError error) {
        call("callVideoAdPlayError", error);
    }
}
