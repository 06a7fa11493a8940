/*
 * Wraps the ad network's native unified ad for the mediation layer. loadAd picks a timeout, builds
 * the SDK ad with an inline listener and starts the load. On success the SDK response is wrapped
 * in a BzNativeUnifiedAdData, added to the inherited nativeAdDataList and reported to the listener
 * with the SDK's eCPM as the price. Later click and show events from the SDK are forwarded to that
 * data object, so they reach the mediation layer only after a successful load. The SDK ad and data
 * fields are shared by loadAd, the callbacks, the bidding notification and destroyAd, which clears
 * both.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;

import com.beizi.fusion.NativeUnifiedAd;
import com.beizi.fusion.NativeUnifiedAdListener;
import com.beizi.fusion.NativeUnifiedAdResponse;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class BzNativeUnifiedAd extends BzNativeAd {
    private static final String TAG = "adscope.BzNativeUnifiedAd";

    /**
     * SDK ad object, set in loadAd and nulled by destroyAd, so it is null before the first load
     * and after destroy.
     */
    private NativeUnifiedAd bzNativeUnifiedAd;
    /**
     * Data object for the latest successful response; the click and show callbacks forward to it
     * and do nothing while it is null.
     */
    private BzNativeUnifiedAdData nativeUnifiedAdData;

    public BzNativeUnifiedAd(WMCustomNativeAdapter adpter, AdListener listener) {
        super(adpter, listener);
    }

    @Override
    public void loadAd(Context context, String adspotId, Map<String, Object> mediaUserInfo, final Map<String, Object> mediaExtraInfo) {

        try {
            // Clearing first means a repeated load reports only the new response, not ones kept
            // from an earlier load.
            nativeAdDataList.clear();

            // Timeout in seconds. With bidding type -1 and load_timeout "8" the result is 8; with
            // "0" or a negative value the check below restores 5; with any other bidding type the
            // bid timeout is used and load_timeout is ignored.
            int adTimeout = 5;
            int biddingType = nativeAdapter.getBiddingType();
            if (biddingType != -1) {
                adTimeout = nativeAdapter.getBidTimeout();
            } else {
                try {
                    Object loadTimeoutObj = mediaExtraInfo.get("load_timeout");
                    if (loadTimeoutObj != null) {
                        adTimeout = NumberUtils.parseInt(String.valueOf(loadTimeoutObj));
                    }
                } catch (Exception e) {
                    // A parse failure is only printed, so the default of 5 stays.
                    e.printStackTrace();
                }
            }

            if (adTimeout <= 0) {
                adTimeout = 5;
            }

            final int loadTimeout = adTimeout;
            LogFactory.getLogger().i(TAG, () -> "loadTimeout: " + loadTimeout);

            bzNativeUnifiedAd = new NativeUnifiedAd(context, adspotId, new NativeUnifiedAdListener() {
                
                @Override
                public void onAdLoaded(NativeUnifiedAdResponse NativeUnifiedAdResponse) {
                    LogFactory.getLogger().i(TAG, () -> "onAdLoaded");
                    if (NativeUnifiedAdResponse != null) {
                        // A response counts as loaded when the SDK ad reports isLoaded, or when
                        // the field is null; in the null case the price stays 0.
                        if (bzNativeUnifiedAd == null || bzNativeUnifiedAd.isLoaded()) {
                            int price = 0;
                            if (bzNativeUnifiedAd != null) {
                                price = bzNativeUnifiedAd.getECPM();
                            }

                            nativeUnifiedAdData = new BzNativeUnifiedAdData(NativeUnifiedAdResponse);
                            nativeAdDataList.add(nativeUnifiedAdData);

                            if (listener != null) {
                                listener.onNativeAdLoadSuccess(nativeAdDataList, price);
                            }
                            return;
                        }
                    }
                    // Reached when the response is null or the SDK ad exists but is not loaded,
                    // and reported as internal code 143.
                    if (listener != null) {
                        TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                        tbError.setInternalCode(143);
                        tbError.setMessage(tbError.getMessage() + ": " + "加载回调的参数广告对象/列表为空");
                        listener.onNativeAdFailToLoad(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                    }
                }

                @Override
                public void onAdFailed(int code) {
                    LogFactory.getLogger().i(TAG, () -> "onAdFailed: " + code);
                    if (listener != null) {
                        // The SDK's numeric code becomes the error code, paired with the generic
                        // load-failure message.
                        listener.onNativeAdFailToLoad(new WMAdapterError(code, TBError.ERROR_ADN_LOAD.getMessage()));
                    }
                }

                @Override
                public void onAdClick() {
                    LogFactory.getLogger().i(TAG, () -> "onAdClick");
                    if (nativeUnifiedAdData != null) {
                        nativeUnifiedAdData.callNativeAdClick();
                    }
                }

                @Override
                public void onAdShown() {
                    LogFactory.getLogger().i(TAG, () -> "onAdShown");
                    if (nativeUnifiedAdData != null) {
                        nativeUnifiedAdData.callNativeAdShow();
                    }
                }

            }, adTimeout * 1000L, 3);

            // For bidding type 0 the header-bidding response string must be set before loadAd
            // below, so the SDK loads that bid.
            if (nativeAdapter.getBiddingType() == 0) {
                bzNativeUnifiedAd.setBidResponse(nativeAdapter.getHbResponseStr());
            }

            bzNativeUnifiedAd.setHideAdLogo(true);
            bzNativeUnifiedAd.loadAd();
        } catch (Throwable e) {
            // Any throwable while building or starting the SDK ad becomes a load failure with
            // internal code 142 instead of propagating.
            if (listener != null) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(142);
                tbError.setMessage(tbError.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + e.getMessage());
                listener.onNativeAdFailToLoad(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
            }
        }
    }


    @Override
    public void onResume(Activity activity) {
        if (bzNativeUnifiedAd != null) {
            bzNativeUnifiedAd.resume();
        }
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public Object getChannelObject() {
        // Returns the raw SDK object, which is null before loading and after destroyAd.
        return bzNativeUnifiedAd;
    }

    @Override
    public void notifyBiddingResult(WMBidResult result,Map<String, Object> mediaExtraInfo) {
        // Sends a win or loss notice with the caller's map; nothing is sent when the ad or the
        // result is null.
        if (bzNativeUnifiedAd != null && result != null) {
            if (result.isWin) {
                bzNativeUnifiedAd.sendWinNotificationWithInfo(mediaExtraInfo);
            } else {
                bzNativeUnifiedAd.sendLossNotificationWithInfo(mediaExtraInfo);
            }

        }
    }

    @Override
    public void destroyAd() {
        // Nulling the data field makes later SDK click or show callbacks no-ops, since both check
        // it for null.
        if (bzNativeUnifiedAd != null) {
            bzNativeUnifiedAd.destroy();
            bzNativeUnifiedAd = null;
        }
        nativeUnifiedAdData = null;

        super.destroyAd();
    }

    @Override
    public boolean isExpressRender() {
        // Reports the ad as self-rendered, so the app builds the view from the data object's
        // fields.
        return false;
    }
}
