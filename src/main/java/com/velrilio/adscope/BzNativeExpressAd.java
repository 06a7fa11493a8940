/*
 * Adapts the third-party NativeAd to the mediation SDK's express native ad contract. loadAd checks
 * that the context is an Activity and reads size, template type and timeout from the extras. It
 * then creates a NativeAd with this object as its listener and starts the load. The ad's View
 * arrives in onAdLoaded. There it is wrapped as a BzNativeExpressAdData, added to the inherited
 * nativeAdDataList and reported together with its ecpm. Click, show and close callbacks later
 * forward to every entry of that list. notifyBiddingResult, onPause and onResume act on the
 * NativeAd and do nothing until loadAd has created it.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.beizi.fusion.NativeAd;
import com.beizi.fusion.NativeAdListener;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

public class BzNativeExpressAd extends BzNativeAd implements NativeAdListener {
    private static final String TAG = "adscope.bzNativeExpressAd";
    private NativeAd bzNativeExpressAd;

    public BzNativeExpressAd(WMCustomNativeAdapter adapter, AdListener adListener) {
        super(adapter, adListener);
    }

    @Override
    public void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Any other context is rejected with internal code 140 before a NativeAd exists, so
            // pause, resume and bidding calls that follow do nothing.
            if (!(context instanceof Activity)) {
                AdListener adListener = this.listener;
                if (adListener != null) {
                    TBError copy = TBError.ERROR_ADN_LOAD.copy();
                    copy.setInternalCode(140);
                    copy.setMessage(copy.getMessage() + ": 传入的 context 必须为 activity");
                    adListener.onNativeAdFailToLoad(new WMAdapterError(copy.getErrorCode(), copy.getExtraErrorCode(), copy.getMessage()));
                }
                return;
            }
            // Cleared so that a reload does not keep earlier wrappers, because onAdLoaded appends
            // to this list.
            this.nativeAdDataList.clear();
            float width = UIUtils.getScreenWidthDp(context);
            float height = 0.0f;
            // Width starts at the screen width in dp and height at 0, and non-zero Integer extras
            // override them. A non-Integer value throws ClassCastException, and the catch resets
            // only the width. For example, width 300 with height "200" as a String sets width to
            // 300, fails on the height cast, and ends with screen width and height 0.
            if (localExtra != null) {
                try {
                    Object widthValue = localExtra.get("ad_key_width");
                    if (widthValue != null && ((Integer) widthValue).intValue() != 0) {
                        width = ((Integer) widthValue).intValue();
                    }
                    Object heightValue = localExtra.get("ad_key_height");
                    if (heightValue != null && ((Integer) heightValue).intValue() != 0) {
                        height = ((Integer) heightValue).intValue();
                    }
                } catch (Exception e) {
                    width = UIUtils.getScreenWidthDp(context);
                }
            }
            // Template type defaults to 1. A null serverExtra throws NullPointerException here,
            // which is caught, so the default stays.
            int templateType = 1;
            try {
                Object templateValue = serverExtra.get("adTemplateType");
                if (templateValue != null) {
                    templateType = NumberUtils.parseInt(templateValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int defaultTimeout = 5;
            int timeout;
            // Bidding type -1 reads "load_timeout" from serverExtra, with 5 as the default. Any
            // other type uses the adapter's bid timeout.
            if (this.nativeAdapter.getBiddingType() == -1) {
                timeout = 5;
                try {
                    Object timeoutValue = serverExtra.get("load_timeout");
                    if (timeoutValue != null) {
                        timeout = NumberUtils.parseInt(String.valueOf(timeoutValue));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                timeout = this.nativeAdapter.getBidTimeout();
            }
            // A zero or negative timeout falls back to 5 seconds. For example, 0 becomes 5, which
            // is passed at construction as 5000 ms.
            final int loadTimeout = timeout > 0 ? timeout : defaultTimeout;
            final float adWidth = width;
            final float adHeight = height;
            final int adVersion = templateType;
            // The lambda needs these final copies because width, height, templateType and timeout
            // are reassigned above.
            LogFactory.getLogger().i(TAG, () -> "expressViewWidth: " + adWidth + " expressViewHeight: " + adHeight
                    + " adVersion: " + adVersion + " loadTimeout: " + loadTimeout);
            this.bzNativeExpressAd = new NativeAd(context, placementId, this, loadTimeout * 1000L, templateType);
            // Only bidding type 0 hands the adapter's response string to the SDK, and it does so
            // before loadAd.
            if (this.nativeAdapter.getBiddingType() == 0) {
                this.bzNativeExpressAd.setBidResponse(this.nativeAdapter.getHbResponseStr());
            }
            this.bzNativeExpressAd.loadAd(width, height);
        } catch (Throwable th) {
            AdListener adListener = this.listener;
            if (adListener != null) {
                TBError copy = TBError.ERROR_ADN_LOAD.copy();
                copy.setInternalCode(142);
                copy.setMessage(copy.getMessage() + ": 调用三方 load 方法异常崩溃: " + th.getMessage());
                adListener.onNativeAdFailToLoad(new WMAdapterError(copy.getErrorCode(), copy.getExtraErrorCode(), copy.getMessage()));
            }
        }
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult, Map<String, Object> map) {
        // Nothing is sent if no ad was created or the result is null. A win sends the win
        // notification, and anything else sends the loss notification with the same map.
        if (!(this.bzNativeExpressAd == null || bidResult == null)) {
            NativeAd nativeAd = this.bzNativeExpressAd;
            if (bidResult.isWin) {
                nativeAd.sendWinNotificationWithInfo(map);
                return;
            }
            nativeAd.sendLossNotificationWithInfo(map);
        }
    }

    @Override
    public void onAdClick() {
        // The cast depends on every entry being a BzNativeExpressAdData, which is the only type
        // onAdLoaded adds.
        List<WMCustomNativeAdData> nativeAdDataList = this.nativeAdDataList;
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            for (int i = 0; i < this.nativeAdDataList.size(); i++) {
                ((BzNativeExpressAdData) this.nativeAdDataList.get(i)).callNativeAdClick();
            }
        }
    }

    /**
     * This overload reports nothing. Only the View overload below reports a dislike to the
     * wrappers.
     */
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdClosed(View view) {
        // Each wrapper gets a dislike with values 0, "adscope" and true.
        List<WMCustomNativeAdData> nativeAdDataList = this.nativeAdDataList;
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            for (int i = 0; i < this.nativeAdDataList.size(); i++) {
                ((BzNativeExpressAdData) this.nativeAdDataList.get(i)).callNativeAdDislikeSelect(0, "adscope", true);
            }
        }
    }

    /**
     * The SDK's own error code is passed through unchanged, with the generic load error message.
     */
    @Override
    public void onAdFailed(int i) {
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onNativeAdFailToLoad(new WMAdapterError(i, TBError.ERROR_ADN_LOAD.getMessage()));
        }
    }

    @Override
    public void onAdLoaded(View view) {
        int ecpm;
        // A null view is reported as internal code 143, and nothing is added to the list.
        if (view == null) {
            AdListener adListener = this.listener;
            if (adListener != null) {
                TBError copy = TBError.ERROR_ADN_LOAD.copy();
                copy.setInternalCode(143);
                copy.setMessage(copy.getMessage() + ": 加载回调的参数广告对象/列表为空");
                adListener.onNativeAdFailToLoad(new WMAdapterError(copy.getErrorCode(), copy.getExtraErrorCode(), copy.getMessage()));
                return;
            }
            return;
        }
        // ecpm is 0 when no NativeAd exists.
        NativeAd nativeAd = this.bzNativeExpressAd;
        if (nativeAd != null) {
            ecpm = nativeAd.getECPM();
        } else {
            ecpm = 0;
        }
        // One wrapper is added for each successful callback, and the listener receives the whole
        // list.
        this.nativeAdDataList.add(new BzNativeExpressAdData(view));
        AdListener adListener2 = this.listener;
        if (adListener2 != null) {
            adListener2.onNativeAdLoadSuccess(this.nativeAdDataList, ecpm);
        }
    }

    @Override
    public void onAdShown() {
        List<WMCustomNativeAdData> nativeAdDataList = this.nativeAdDataList;
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            for (int i = 0; i < this.nativeAdDataList.size(); i++) {
                ((BzNativeExpressAdData) this.nativeAdDataList.get(i)).callNativeAdShow();
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Pause and resume go to the SDK only after loadAd has created the NativeAd.
        NativeAd nativeAd = this.bzNativeExpressAd;
        if (nativeAd != null) {
            nativeAd.pause();
        }
    }

    @Override
    public void onResume(Activity activity) {
        NativeAd nativeAd = this.bzNativeExpressAd;
        if (nativeAd != null) {
            nativeAd.resume();
        }
    }
}
