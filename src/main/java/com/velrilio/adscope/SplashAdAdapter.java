/*
 * Connects a third-party SplashAd SDK to the host framework's custom splash adapter. loadAd reads
 * the placement from serverExtra, works out the ad size in dip and a timeout in seconds, builds
 * the SDK ad with this adapter as its listener, and starts loading. The SDK then calls back
 * onAdLoaded or onAdFailedToLoad, which set the ready flag and report the result to the framework.
 * showAd hands a container to the SDK ad only when the ad exists and the flag is set, and
 * notifyBiddingResult later forwards a win or a loss to it. destroyAd cancels the ad and clears
 * the shared state, so the next loadAd starts fresh.
 */
package com.velrilio.adscope;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.beizi.fusion.AdListener;
import com.beizi.fusion.SplashAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SplashAdAdapter extends WMCustomSplashAdapter implements AdListener {

    private static final String TAG = "adscope.SplashAdAdapter";

    private String placementId;

    /**
     * Created anew on each load attempt that has a placement, and set to null by destroyAd, so
     * callers check it for null before use.
     */
    private SplashAd bzSplashAd;

    /**
     * Held weakly so the adapter does not keep the Context alive; destroyAd needs it to cancel the
     * SDK ad.
     */
    private WeakReference<Context> contextRef;

    /**
     * Set only in onAdLoaded, and cleared at the start of loadAd and in destroyAd.
     */
    private boolean isReady = false;

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Token creation is delegated to the shared proxy, so this adapter adds nothing of its
        // own.
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (bzSplashAd != null) {
            // cancel runs only while the Context is still reachable; otherwise the ad reference is
            // simply dropped.
            if (contextRef != null && contextRef.get() != null) {
                bzSplashAd.cancel(contextRef.get());
            }
            bzSplashAd = null;
        }
        contextRef = null;
        isReady = false;
    }

    @Override
    public Object getChannelObject() {
        return bzSplashAd;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }

    @Override
    public boolean isReady() {
        return bzSplashAd != null && isReady;
    }

    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Cleared first so that a reload never reports an earlier ad as ready.
            isReady = false;
            contextRef = new WeakReference<>(context);
            placementId = (String) serverExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> loadAdMessage());

            // A null or empty placement fails at once with internal code 141, and the SDK is never
            // called.
            if (!TextUtils.isEmpty(placementId)) {
                // The defaults are the full real screen size, converted from pixels to dip.
                int width = UIUtils.getRealWidth(context);
                int height = UIUtils.getRealHeight(context);
                width = UIUtils.px2dip(context, width);
                height = UIUtils.px2dip(context, height);
                try {
                    // Overrides are pixel values that must be boxed Integers. A non-Integer throws
                    // on the cast, and the catch below keeps the screen default for any dimension
                    // not yet set. A value of zero also keeps the default.
                    Object widthValue = localExtra.get("ad_key_width");
                    if (widthValue != null) {
                        int expressViewWidth = (int) widthValue;
                        if (expressViewWidth != 0) {
                            width = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(widthValue)));
                        }
                    }
                    Object heightValue = localExtra.get("ad_key_height");
                    if (heightValue != null) {
                        int expressViewHeight = (int) heightValue;
                        if (expressViewHeight != 0) {
                            height = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(heightValue)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int loadTimeout = 5;
                // Bidding type -1 takes the timeout from the serverExtra key load_timeout. Every
                // other type uses the framework's bid timeout.
                if (getBiddingType() == -1) {
                    try {
                        Object obj = serverExtra.get("load_timeout");
                        if (obj != null) {
                            loadTimeout = NumberUtils.parseInt(String.valueOf(obj));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    loadTimeout = getBidTimeout();
                }
                // For example, load_timeout "3" becomes 3000 ms below, while 0 or a negative value
                // falls back to 5 seconds, which gives 5000 ms.
                if (loadTimeout <= 0) {
                    loadTimeout = 5;
                }
                final int adWidth = width;
                final int adHeight = height;
                final int timeout = loadTimeout;
                LogFactory.getLogger().i(TAG, () -> sizeMessage(adWidth, adHeight, timeout));
                // The SDK takes the timeout in milliseconds, and this adapter is registered to
                // receive all of its callbacks.
                bzSplashAd = new SplashAd(context, null, placementId, this, loadTimeout * 1000L);
                // For bidding type 0, the bid response string must be set before loadAd starts the
                // request.
                if (getBiddingType() == 0) {
                    bzSplashAd.setBidResponse(getHbResponseStr());
                }
                bzSplashAd.loadAd(width, height);
            } else {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");

                int errorCode = error.getErrorCode();
                String subErrorCode = error.getExtraErrorCode();
                String msg = error.getMessage();
                callLoadFail(new WMAdapterError(errorCode, subErrorCode, msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            int errorCode = error.getErrorCode();
            String subErrorCode = error.getExtraErrorCode();
            String msg = error.getMessage();
            callLoadFail(new WMAdapterError(errorCode, subErrorCode, msg));
        }
    }

    public void notifyBiddingResult(WMBidResult winnerInfo) {
        try {
            LogFactory.getLogger().i(TAG, () -> notifyBiddingResultMessage(winnerInfo));
            // If no ad was created, there is nothing to notify.
            if (bzSplashAd == null) {
                return;
            }
            Map<String, Object> map = AdapterProxy.buildBiddingInfo(winnerInfo);
            LogFactory.getLogger().d(TAG, () -> notifyBiddingMapMessage(map));
            // isWin picks whether the SDK gets the win or the loss notification; both receive the
            // same map built by the proxy.
            boolean hasWinBidding = winnerInfo.isWin;
            if (hasWinBidding) {
                bzSplashAd.sendWinNotificationWithInfo(map);
            } else {
                bzSplashAd.sendLossNotificationWithInfo(map);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdShown() {
        LogFactory.getLogger().i(TAG, () -> onAdShownMessage());
        callSplashAdShow();
    }

    @Override
    public void onAdClicked() {
        LogFactory.getLogger().i(TAG, () -> onAdClickedMessage());
        callSplashAdClick();
    }

    @Override
    public void onAdClosed() {
        LogFactory.getLogger().i(TAG, () -> onAdClosedMessage());
        callSplashAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        LogFactory.getLogger().i(TAG, () -> onAdFailedToLoadMessage(errorCode));
        // The SDK's numeric code is kept, with the generic load-failure message. isReady stays
        // false, so showAd will refuse to show.
        WMAdapterError error = new WMAdapterError(errorCode, TBError.ERROR_ADN_LOAD.getMessage());
        callLoadFail(error);
    }

    @Override
    public void onAdLoaded() {
        LogFactory.getLogger().i(TAG, () -> onAdLoadedMessage());
        isReady = true;
        // ecpm stays 0 if the ad was destroyed before this callback. For bidding type 1, an ecpm
        // of 350 is reported as BidPrice("350") before the general success callback.
        int ecpm = 0;
        if (bzSplashAd != null) {
            ecpm = bzSplashAd.getECPM();
        }
        // 判断是否是竞价广告，是的话回调三方竞价广告加载成功通知
        if (getBiddingType() == 1) {
            BidPrice bidPrice = new BidPrice(String.valueOf(ecpm));
            callLoadBiddingSuccess(bidPrice);
        }
        callLoadSuccess();
    }

    @Override
    public void onAdTick(long millis) {

    }

    public void showAd(ViewGroup container, Map<String, Object> localExtras) {

        try {
            LogFactory.getLogger().i(TAG, () -> showAdMessage());
            // isReady() needs both a live SDK ad and a successful load.
            if (isReady()) {
                bzSplashAd.show(container);
            } else {
                TBError error = TBError.ERROR_ADN_NOT_READY.copy();
                callSplashAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(e.getMessage());
            callSplashAdShowError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    /***************************************    三方sdk调试用log    ***************************************/

    private String loadAdMessage() {
        return "loadAd: " + placementId;
    }

    private String showAdMessage() {
        return "showAd: " + placementId;
    }

    private static String onAdShownMessage() {
        return "onAdShown";
    }

    private static String onAdClickedMessage() {
        return "onAdClicked";
    }

    private static String onAdClosedMessage() {
        return "onAdClosed";
    }

    private static String onAdLoadedMessage() {
        return "onAdLoaded";
    }

    private static String onAdFailedToLoadMessage(int errorCode) {
        return "onAdFailedToLoad: " + errorCode;
    }

    private static String notifyBiddingMapMessage(Map info) {
        return "notifyBiddingResult map: " + info;
    }

    private static String notifyBiddingResultMessage(WMBidResult winRequestInfo) {
        return "notifyBiddingResult: " + winRequestInfo.isWin + ":" + winRequestInfo.winEcpm;
    }

    /**
     * The int arguments are widened to float, so a width logs as, for example, "360.0".
     */
    private static String sizeMessage(float adWidth, float adHeight, int loadTimeout) {
        return "expressViewWidth: " + adWidth + " expressViewHeight: " + adHeight + " loadTimeout: " + loadTimeout;
    }

}
