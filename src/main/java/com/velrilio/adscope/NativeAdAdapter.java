/*
 * Loads a native ad for a placement by handing the work to one of two BzNativeAd delegates, chosen
 * by the native ad type. The adapter passes itself to the delegate twice, and the delegate reports
 * back through the AdListener callbacks, which forward to the host's load callbacks. The nativeAd
 * field is the one piece of shared state. Resume, pause, destroy, readiness, channel object, media
 * options and bidding results are all forwarded to it, so they only take effect after loadAd has
 * built a delegate.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

public class NativeAdAdapter extends WMCustomNativeAdapter implements BzNativeAd.AdListener {

    private static final String TAG = "adscope.NativeAdAdapter";

    /**
     * Set in loadAd once a supported ad type is seen, and cleared in destroyAd, so every
     * forwarding method checks it for null first.
     */
    private BzNativeAd nativeAd;

    /**
     * Read fresh from serverExtras on each load and also written into the load log line.
     */
    private String placementId;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            // A non-String value throws ClassCastException, and a null serverExtras throws too;
            // both are caught below and reported as internal code 142.
            placementId = (String) serverExtras.get("placementId");

            int nativeSubType = getNativeSubType();
            int nativeAdType = getNativeAdType();
            LogFactory.getLogger().i(TAG, () -> loadAdMessage(nativeSubType, nativeAdType));

            // A missing or empty placement id fails with internal code 141 before any delegate is
            // built, so nativeAd keeps whatever value it already had.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            // 1 = self-rendered (unified), 0 = express
            if (nativeAdType == 1) {
                nativeAd = new BzNativeUnifiedAd(this, this);
                nativeAd.loadAd(context, placementId, localExtras, serverExtras);
            } else if (nativeAdType == 0) {
                nativeAd = new BzNativeExpressAd(this, this);
                nativeAd.loadAd(context, placementId, localExtras, serverExtras);
            } else {
                // Any type other than 0 or 1 fails with internal code 144 and builds no delegate.
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(144);
                error.setMessage(error.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        if (nativeAd != null) {
            nativeAd.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (nativeAd != null) {
            nativeAd.onPause(activity);
        }
    }


    @Override
    public void destroyAd() {
        super.destroyAd();
        if (nativeAd != null) {
            nativeAd.destroyAd();
            // Cleared after destroying, so isReady then returns false and later lifecycle and
            // bidding calls are not forwarded.
            nativeAd = null;
        }
    }

    @Override
    public Object getChannelObject() {
        // Falls back to the base class value when nothing has been loaded.
        return nativeAd != null ? nativeAd.getChannelObject() : super.getChannelObject();
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return nativeAd != null ? nativeAd.getMediaExtraOption() : super.getMediaExtraOption();
    }

    @Override
    public boolean isReady() {
        return nativeAd != null && nativeAd.isReady();
    }

    public boolean isExpressRender() {
        return nativeAd != null && nativeAd.isExpressRender();
    }

    @Override
    public void onNativeAdLoadSuccess(List<WMCustomNativeAdData> list, Object object) {
        LogFactory.getLogger().i(TAG, () -> onNativeAdLoadSuccessMessage(object));
        // Only bidding type 1 reports a price, and it does so before the load success. A null
        // price object becomes "0"; otherwise its string form is used, e.g. 12.5 gives "12.5".
        if (getBiddingType() == 1) {
            String price;
            if (object != null) {
                price = String.valueOf(object);
            } else {
                price = "0";
            }
            callLoadBiddingSuccess(new BidPrice(price));
        }
        // The raw cast hands the delegate's list to the host unchanged.
        callLoadSuccess((List) list);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError wmAdapterError) {
        LogFactory.getLogger().i(TAG, () -> onNativeAdFailToLoadMessage(wmAdapterError));
        callLoadFail(wmAdapterError);
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    public void notifyBiddingResult(WMBidResult wmBidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> notifyBiddingResultMessage(wmBidResult));
            // A result that arrives with no delegate (before load or after destroy) is dropped.
            // Throwables are only printed, so the caller never sees a failure here.
            if (nativeAd == null) {
                return;
            }
            Map<String, Object> biddingInfoMap = AdapterProxy.buildBiddingInfo(wmBidResult);
            LogFactory.getLogger().d(TAG, () -> notifyBiddingResultMapMessage(biddingInfoMap));
            nativeAd.notifyBiddingResult(wmBidResult, biddingInfoMap);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Joins placement id, sub type and ad type with "; ", e.g. "loadAd: p1; 0; 1".
     */
    private String loadAdMessage(int nativeSubType, int nativeAdType) {
        StringBuilder ret = new StringBuilder();
        ret.append("loadAd: ");
        ret.append(placementId);
        ret.append("; ");
        ret.append(nativeSubType);
        ret.append("; ");
        ret.append(nativeAdType);
        return ret.toString();
    }

    private static String onNativeAdLoadSuccessMessage(Object object) {
        StringBuilder ret = new StringBuilder();
        ret.append("onNativeAdLoadSuccess:");
        ret.append(object);
        return ret.toString();
    }

    private static String onNativeAdFailToLoadMessage(WMAdapterError wmAdapterError) {
        StringBuilder ret = new StringBuilder();
        ret.append("onNativeAdFailToLoad:");
        ret.append(wmAdapterError.toString());
        return ret.toString();
    }

    private static String notifyBiddingResultMessage(WMBidResult wmBidResult) {
        StringBuilder ret = new StringBuilder();
        ret.append("notifyBiddingResult: ");
        ret.append(wmBidResult.isWin);
        ret.append(":");
        ret.append(wmBidResult.winEcpm);
        return ret.toString();
    }

    private static String notifyBiddingResultMapMessage(Map biddingInfoMap) {
        StringBuilder ret = new StringBuilder();
        ret.append("notifyBiddingResult map: ");
        ret.append(biddingInfoMap);
        return ret.toString();
    }
}
