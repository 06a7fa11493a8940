// Stand-in for the mediation SDK's reward video adapter base: the show call and the video callbacks.
package com.velrilio.sdk.custom;

import android.app.Activity;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomRewardAdapter extends WMCustomAdapter {
    public abstract void showAd(Activity activity, HashMap<String, String> rewardInfo, Map<String, Object> localExtras);

    public void callVideoAdShow() {
        call("callVideoAdShow", null);
    }

    public void callVideoAdClick() {
        call("callVideoAdClick", null);
    }

    public void callVideoAdClosed() {
        call("callVideoAdClosed", null);
    }

    public void callVideoAdPlayComplete() {
        call("callVideoAdPlayComplete", null);
    }

    public void callVideoAdReward(boolean verified) {
        call("callVideoAdReward", verified);
    }

    public void callVideoAdPlayError(WMAdapterError error) {
        call("callVideoAdPlayError", error);
    }
}
