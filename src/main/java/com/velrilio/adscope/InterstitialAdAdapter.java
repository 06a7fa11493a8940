/*
 * Mediation interstitial adapter that is also the SDK's load and event listener. loadAd checks the
 * placement id and ad subtype, derives the timeout and template version, then creates and loads
 * the SDK InterstitialAd with this object as listener. The SDK's loaded, failed, shown, click and
 * closed callbacks map to the base class's matching call methods. showAd plays only when isReady.
 * For bidding, type 0 passes the response string before loading, type 1 reports the eCPM as the
 * bid price on load, and notifyBiddingResult sends win or loss. The SDK ad field is shared by all
 * of these and nulled by destroyAd.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.beizi.fusion.InterstitialAd;
import com.beizi.fusion.InterstitialAdListener;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter implements InterstitialAdListener {
    private static final String TAG = "adscope.InterstitialAdAdapter";
    /**
     * Taken from the server map key placementId in loadAd; also logged by showAd.
     */
    private String placementId;
    private InterstitialAd bzExpressInterstitialAd;



    @Override
    public void loadAd(Context context, Map<String, Object> localExtraMap, Map<String, Object> serverExtraMap) {
        try {
            // A non-String value throws ClassCastException here, caught below and reported as
            // internal code 142.
            placementId = (String) serverExtraMap.get("placementId");
            //广告位类型
            int adType = getInterstitialAdType();

            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + ":" + adType);

            // A null or empty placement id fails with internal code 141 before any SDK object is
            // created.
            if (TextUtils.isEmpty(placementId) ) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": " + "传入的渠道代码位等参数为空");
                //异常 回调 ， 信息接入方反馈
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }
            // only ad slot sub types 0 and 2 are supported
            if (adType != 0 && adType != 2) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(144);
                tbError.setMessage(tbError.getMessage() + ": " + "下发广告位子类型不支持");
                //异常 回调 ， 信息接入方反馈
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // Timeout in seconds: bidding types other than -1 use the bid timeout; otherwise
            // load_timeout, e.g. "8" gives 8. Zero or negative values, such as "0", fall back to
            // 5.
            int adTimeout = 5;
            int biddingType = getBiddingType();
            if (biddingType != -1) {
                adTimeout = getBidTimeout();
            } else {
                try {
                    Object loadTimeoutObj = serverExtraMap.get("load_timeout");
                    if (loadTimeoutObj != null) {
                        adTimeout = NumberUtils.parseInt(String.valueOf(loadTimeoutObj));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (adTimeout <= 0) {
                adTimeout = 5;
            }

            // Seconds become milliseconds, e.g. 8 gives 8000L.
            bzExpressInterstitialAd = new InterstitialAd(context, placementId, this, adTimeout * 1000L);

            // Template version defaults to 1 and is overridden by adTemplateType when present; a
            // parse failure keeps 1.
            int templateType = 1;
            try {
                Object templateTypeObj = serverExtraMap.get("adTemplateType");
                if (templateTypeObj != null) {
                    templateType = NumberUtils.parseInt(templateTypeObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For bidding type 0 the response string must be set before loadAd below.
            if (getBiddingType() == 0) {
                bzExpressInterstitialAd.setBidResponse(getHbResponseStr());
            }
            bzExpressInterstitialAd.setAdVersion(templateType);
            bzExpressInterstitialAd.loadAd();
        } catch (Throwable e) {
            // Any throwable during setup is reported as a load failure with internal code 142.
            e.printStackTrace();
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // False before loadAd, after a failed load and after destroyAd.
        return bzExpressInterstitialAd != null && bzExpressInterstitialAd.isLoaded();
    }


    @Override
    public void showAd(Activity activity, HashMap<String, String> showConfig, Map<String, Object> localExtraMap) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);

            if (isReady()) {
                bzExpressInterstitialAd.showAd(activity);
            } else {
                // Not being ready is reported as a play error rather than a load failure.
                TBError tbError = TBError.ERROR_ADN_NOT_READY.copy();
                callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; " + "渠道展示崩溃异常");
            tbError.setInternalMsg(throwable.getMessage());
            // The internal code 163 goes out as the extra code string, and the throwable's message
            // is kept as the internal message.
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    @Override
    public void onAdLoaded() {
        LogFactory.getLogger().i(TAG, () -> "onAdLoaded");
        // The price stays 0 if the SDK ad is null. For bidding type 1 the bid price is reported
        // before callLoadSuccess.
        int price = 0;
        if (bzExpressInterstitialAd != null) {
            price = bzExpressInterstitialAd.getECPM();
        }
        if(getBiddingType() == 1){
            callLoadBiddingSuccess( new BidPrice(String.valueOf(price)));
        }
        callLoadSuccess();
    }

    @Override
    public void onAdFailed(int code) {
        LogFactory.getLogger().i(TAG, () -> "onAdFailed: " + code);
        // The SDK's numeric code becomes the error code, paired with the generic load-failure
        // message.
        callLoadFail(new WMAdapterError(code, TBError.ERROR_ADN_LOAD.getMessage()));
    }

    @Override
    public void onAdShown() {
        LogFactory.getLogger().i(TAG, () -> "onAdShown");
        callVideoAdShow();
    }

    @Override
    public void onAdClick() {
        LogFactory.getLogger().i(TAG, () -> "onAdClick");
        callVideoAdClick();
    }

    @Override
    public void onAdClosed() {
        LogFactory.getLogger().i(TAG, () -> "onAdClosed");
        callVideoAdClosed();
    }

    @Override
    public void destroyAd() {
        // The base class is torn down before the SDK ad, which is then nulled so isReady returns
        // false.
        super.destroyAd();
        if (bzExpressInterstitialAd != null) {
            bzExpressInterstitialAd.destroy();
            bzExpressInterstitialAd = null;
        }
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtraMap, Map<String, Object> serverExtraMap) {
        return AdapterProxy.getBiddingToken(context, localExtraMap, serverExtraMap);
    }

    public void notifyBiddingResult(WMBidResult result) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
            if (bzExpressInterstitialAd == null) {
                return;
            }
            // The bidding info sent to the SDK is built from the result, not taken from a caller's
            // map.
            Map<String, Object> biddingInfo = AdapterProxy.buildBiddingInfo(result);
            LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + biddingInfo);
            if (result.isWin) {
                bzExpressInterstitialAd.sendWinNotificationWithInfo(biddingInfo);
            } else {
                bzExpressInterstitialAd.sendLossNotificationWithInfo(biddingInfo);
            }
        } catch (Throwable e) {
            // Failures are printed and swallowed, so a bad notification never reaches the caller.
            e.printStackTrace();
        }
    }

    @Override
    public Object getChannelObject() {
        return bzExpressInterstitialAd;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }
}
