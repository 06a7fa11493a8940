/*
 * Loads and shows a rewarded video for a placement through the channel SDK's RewardedVideoAd,
 * turning its listener events into host callbacks. loadAd checks the placement id, works out the
 * timeout and template type, builds the ad with an anonymous listener, applies user id, bid
 * response and local extras, and then starts loading. The bzRewardedVideoAd field is shared state:
 * it is created per load, read by isReady, showAd, notifyBiddingResult and getChannelObject, and
 * released in destroyAd. showAd only plays once the ad reports it is loaded; otherwise it raises a
 * play error.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.beizi.fusion.RewardedVideoAd;
import com.beizi.fusion.RewardedVideoAdListener;
import com.czhj.sdk.common.json.JSONSerializer;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.JsonUtil;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class RewardAdAdapter extends WMCustomRewardAdapter {

    private static final String TAG = "adscope.RewardAdAdapter";

    /**
     * Set on each load and used in the load and show log lines.
     */
    private String placementId;

    /**
     * Null before loadAd reaches the constructor and after destroyAd, which is why each reader
     * checks it.
     */
    private RewardedVideoAd bzRewardedVideoAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            // A non-String value or a null serverExtras throws here; the outer catch turns that
            // into internal code 142.
            placementId = (String) serverExtras.get("placementId");
            LogFactory.getLogger().i(TAG, () -> loadAdMessage());

            // Fails with internal code 141 before any SDK object is built.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // Timeout in seconds, defaults to 5
            int loadTimeout;
            // When the bidding type is anything but -1, the host's bid timeout is used. Otherwise
            // load_timeout is read from serverExtras. If parsing throws, the exception is printed
            // and the default 5 stays.
            if (getBiddingType() != -1) {
                loadTimeout = getBidTimeout();
            } else {
                loadTimeout = 5;
                try {
                    Object loadTimeoutObject = serverExtras.get("load_timeout");
                    if (loadTimeoutObject != null) {
                        loadTimeout = NumberUtils.parseInt(String.valueOf(loadTimeoutObject));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Zero or negative values fall back to 5, e.g. a load_timeout of "0" ends up as 5
            // seconds.
            if (loadTimeout <= 0) {
                loadTimeout = 5;
            }

            // The template type defaults to 1 and is passed as the last constructor argument; a
            // parse failure keeps 1.
            int adVersion = 1;
            try {
                Object adTempObject = serverExtras.get("adTemplateType");
                if (adTempObject != null) {
                    adVersion = NumberUtils.parseInt(adTempObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Final copies are needed because the lambda cannot capture the reassigned loadTimeout
            // and adVersion.
            final int logAdVersion = adVersion;
            final int logLoadTimeout = loadTimeout;
            LogFactory.getLogger().i(TAG, () -> timeoutMessage(logAdVersion, logLoadTimeout));
            // Each listener callback forwards to this adapter's host callbacks.
            bzRewardedVideoAd = new RewardedVideoAd(context, placementId, new RewardedVideoAdListener() {

                @Override
                public void onRewardedVideoAdLoaded() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoAdLoadedMessage());
                    // Only bidding type 1 reports a price, read through getECPM, or 0 if the field
                    // is already null. It is sent before callLoadSuccess.
                    if (getBiddingType() == 1) {
                        int price = 0;
                        if (bzRewardedVideoAd != null) {
                            price = bzRewardedVideoAd.getECPM();
                        }
                        callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
                    }
                    callLoadSuccess();
                }

                @Override
                public void onRewardedVideoCacheSuccess() {
                    // Only logged; the host's load success comes from onRewardedVideoAdLoaded.
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoCacheSuccessMessage());
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    LogFactory.getLogger().i(TAG, () -> failedToLoadMessage(errorCode));
                    // The SDK's integer code becomes the adapter error code, paired with the
                    // generic load-failure message.
                    callLoadFail(new WMAdapterError(errorCode, TBError.ERROR_ADN_LOAD.getMessage()));
                }

                @Override
                public void onRewardedVideoAdShown() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoAdShownMessage());
                    callVideoAdShow();
                }

                @Override
                public void onRewardedVideoPlayError() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoPlayErrorMessage());
                    // The message is the ERROR_ADN_SHOW text with "; onRewardedVideoPlayError"
                    // appended.
                    TBError error = TBError.ERROR_ADN_SHOW.copy();
                    error.setMessage(error.getMessage() + "; onRewardedVideoPlayError");
                    callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onRewardedVideoComplete() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoCompleteMessage());
                    callVideoAdPlayComplete();
                }

                @Override
                public void onRewardedVideoClick() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoClickMessage());
                    callVideoAdClick();
                }

                @Override
                public void onRewarded() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedMessage());
                    // Every onRewarded event reports the reward as granted.
                    callVideoAdReward(true);
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    LogFactory.getLogger().i(TAG, () -> onRewardedVideoAdClosedMessage());
                    callVideoAdClosed();
                }
            }, loadTimeout * 1000L, adVersion);


            // The user id is only passed on when it is non-empty.
            String userId = getUserId();
            if (!TextUtils.isEmpty(userId)) {
                bzRewardedVideoAd.setUserId(userId);
            }
            // For bidding type 0, the host's getHbResponseStr value is handed to setBidResponse
            // before loading.
            if (getBiddingType() == 0) {
                String hbResponse = getHbResponseStr();
                bzRewardedVideoAd.setBidResponse(hbResponse);
            }
            if (localExtras != null) {
                JsonUtil.mapToJson(localExtras);
                // localExtras is serialized with JSONSerializer and passed through setExtra; a
                // null map skips this step.
                String mrecInfo = JSONSerializer.Serialize(localExtras);
                bzRewardedVideoAd.setExtra(mrecInfo);
            }
            // Loading starts last, so the user id, bid response and extras are all in place first.
            bzRewardedVideoAd.loadAd();
        } catch (Throwable throwable) {
            // A throwable from the constructor, the setters or loadAd becomes a load failure with
            // internal code 142.
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Delegates to isLoaded, and is false before load or after destroy.
        return bzRewardedVideoAd != null && bzRewardedVideoAd.isLoaded();
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> rewardInfo, Map<String, Object> localExtras) {
        try {
            LogFactory.getLogger().i(TAG, () -> showAdMessage());
            // When the ad is not ready, a play error with ERROR_ADN_NOT_READY is reported and no
            // show is attempted.
            if (isReady()) {
                bzRewardedVideoAd.showAd(activity);
            } else {
                TBError error = TBError.ERROR_ADN_NOT_READY.copy();
                callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
            }
        } catch (Throwable throwable) {
            // A throwable during show reports internal code 163. That code is also sent as the
            // string extra code, and the exception message is kept as the internal message.
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(throwable.getMessage());
            callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    public void notifyBiddingResult(WMBidResult wmBidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> notifyBiddingResultMessage(wmBidResult));
            // A result with no ad object is dropped, and throwables are only printed.
            if (bzRewardedVideoAd == null) {
                return;
            }
            Map<String, Object> biddingInfoMap = AdapterProxy.buildBiddingInfo(wmBidResult);
            LogFactory.getLogger().d(TAG, () -> notifyBiddingResultMapMessage(biddingInfoMap));
            // isWin chooses the win or loss notification; both carry the info map built by
            // AdapterProxy.
            if (wmBidResult.isWin) {
                bzRewardedVideoAd.sendWinNotificationWithInfo(biddingInfoMap);
            } else {
                bzRewardedVideoAd.sendLossNotificationWithInfo(biddingInfoMap);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public Object getChannelObject() {
        // Returns the SDK object itself, which is null before load or after destroy.
        return bzRewardedVideoAd;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (bzRewardedVideoAd != null) {
            bzRewardedVideoAd.destroy();
            // Cleared so that isReady returns false and later bidding results are dropped.
            bzRewardedVideoAd = null;
        }
    }

    private String loadAdMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("loadAd: ");
        ret.append(placementId);
        return ret.toString();
    }

    /**
     * Produces text such as "adVersion: 1 loadTimeout: 5".
     */
    private static String timeoutMessage(int adVersion, int loadTimeout) {
        StringBuilder ret = new StringBuilder();
        ret.append("adVersion: ");
        ret.append(adVersion);
        ret.append(" loadTimeout: ");
        ret.append(loadTimeout);
        return ret.toString();
    }

    private static String onRewardedVideoAdLoadedMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoAdLoaded");
        return ret.toString();
    }

    private static String onRewardedVideoCacheSuccessMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoCacheSuccess");
        return ret.toString();
    }

    private static String failedToLoadMessage(int errorCode) {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoAdFailedToLoad: ");
        ret.append(errorCode);
        return ret.toString();
    }

    private static String onRewardedVideoAdShownMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoAdShown");
        return ret.toString();
    }

    private static String onRewardedVideoPlayErrorMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoPlayError");
        return ret.toString();
    }

    private static String onRewardedVideoCompleteMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoComplete");
        return ret.toString();
    }

    private static String onRewardedVideoClickMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoClick");
        return ret.toString();
    }

    private static String onRewardedMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewarded");
        return ret.toString();
    }

    private static String onRewardedVideoAdClosedMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("onRewardedVideoAdClosed");
        return ret.toString();
    }

    private String showAdMessage() {
        StringBuilder ret = new StringBuilder();
        ret.append("showAd: ");
        ret.append(placementId);
        return ret.toString();
    }

    /**
     * Writes the win flag and winning eCPM separated by a colon.
     */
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
