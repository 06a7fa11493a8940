/*
 * Builds one activity with a FrameLayout as its screen, then walks each adapter through load, bid
 * result, show and destroy. It finishes with failure cases, set up by flipping AdStub's static
 * switches. Every adapter gets a listener from adapter() that prints its callbacks and keeps the
 * last List it delivered in loaded, which the native steps cast to their ad data. Main-looper work
 * posted by the adapters or AdStub runs only when idle() is called, so each step idles before
 * reading results. The AdStub switches are static and shared, so run resets them in finally.
 */
package examples;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beizi.fusion.AdStub;
import com.velrilio.adscope.BzNativeExpressAdData;
import com.velrilio.adscope.BzNativeUnifiedAdData;
import com.velrilio.adscope.InterstitialAdAdapter;
import com.velrilio.adscope.NativeAdAdapter;
import com.velrilio.adscope.RewardAdAdapter;
import com.velrilio.adscope.SplashAdAdapter;
import com.velrilio.sdk.custom.WMCustomAdapter;
import com.velrilio.sdk.models.WMBidResult;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the mediation SDK's part for the adscope adapters: loads, bidding, shows and the error
 * paths, printing each call an adapter makes back ("[adapter] call arg") and each request the ad
 * SDK stand-in receives ("sdk ...").
 */
public class AdscopeExample implements Runnable {
    /**
     * Set by the listener whenever an adapter passes a List; the native steps read element 0 right
     * after loading, so they rely on the load having delivered its list during the preceding idle.
     */
    private List<?> loaded;

    @Override
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // AdStub reports each request through this static hook; it is replaced by a no-op in
        // finally.
        AdStub.log = s -> System.out.println("    sdk " + s);
        try {
            step("reward: client bidding (type 1, bid timeout 3 s), adTemplateType 2, user id, local extras");
            RewardAdAdapter reward = adapter("reward", new RewardAdAdapter());
            reward.biddingType = 1;
            reward.bidTimeout = 3;
            reward.userId = "user-7";
            System.out.println("[reward] bidding token " + reward.getBiddingToken(activity, null, extras("placementId", "rv-1")));
            reward.loadAd(activity, extras("scene", "chapter-end"), extras("placementId", "rv-1", "load_timeout", "8", "adTemplateType", "2"));
            // This showAd comes before the bid result and the second one after it, so both orders
            // reach the log.
            reward.showAd(activity, new HashMap<>(), null);
            idle();
            reward.notifyBiddingResult(new WMBidResult(true, "150"));
            reward.showAd(activity, new HashMap<>(), null);
            idle();
            reward.destroyAd();

            step("splash: no bidding, load_timeout 4 s, ad_key_width/height 300x200 px");
            SplashAdAdapter splash = adapter("splash", new SplashAdAdapter());
            splash.loadAd(activity, extras("ad_key_width", 300, "ad_key_height", 200), extras("placementId", "sp-1", "load_timeout", "4"));
            idle();
            splash.notifyBiddingResult(new WMBidResult(false, "180"));
            splash.showAd(screen, null);
            idle();
            splash.destroyAd();

            step("interstitial: server bidding (type 0), bid timeout 0 -> 5 s, adTemplateType 2, sub type 2");
            InterstitialAdAdapter interstitial = adapter("interstitial", new InterstitialAdAdapter());
            // bidTimeout is not set here; the step title has it becoming 5 s, and the test looks
            // for timeout=5000ms in the log.
            interstitial.biddingType = 0;
            interstitial.hbResponseStr = "hb-42";
            interstitial.interstitialAdType = 2;
            interstitial.loadAd(activity, null, extras("placementId", "it-1", "adTemplateType", "2"));
            idle();
            interstitial.notifyBiddingResult(new WMBidResult(true, "150"));
            interstitial.showAd(activity, new HashMap<>(), null);
            idle();
            interstitial.destroyAd();

            step("native express (type 0): client bidding, bid timeout 4 s, 300x250, adTemplateType 3");
            NativeAdAdapter express = adapter("express", new NativeAdAdapter());
            express.biddingType = 1;
            express.bidTimeout = 4;
            express.loadAd(activity, extras("ad_key_width", 300, "ad_key_height", 250), extras("placementId", "nx-1", "adTemplateType", "3"));
            idle();
            System.out.println("[express] ready " + express.isReady() + ", express render " + express.isExpressRender());
            express.notifyBiddingResult(new WMBidResult(false, "200"));
            // The express load hands its ads over as a List, which the listener stored in loaded.
            BzNativeExpressAdData expressData = (BzNativeExpressAdData) loaded.get(0);
            expressData.render();
            // The original ad data is cast to a View and attached to the screen; the second click
            // goes to its first child, so that view must be a ViewGroup with at least one child.
            View adView = (View) expressData.getOriginNativeAdData();
            screen.addView(adView);
            idle();
            adView.performClick();
            ((ViewGroup) adView).getChildAt(0).performClick();
            // Pause and resume pass through the adapter before it is destroyed.
            express.onPause(activity);
            express.onResume(activity);
            express.destroyAd();

            step("native unified (type 1): no bidding, load_timeout 6 s");
            NativeAdAdapter unified = adapter("unified", new NativeAdAdapter());
            // nativeAdType 1 takes the unified path, whose data is cast to BzNativeUnifiedAdData
            // below.
            unified.nativeAdType = 1;
            unified.loadAd(activity, null, extras("placementId", "nu-1", "load_timeout", "6"));
            idle();
            BzNativeUnifiedAdData unifiedData = (BzNativeUnifiedAdData) loaded.get(0);
            TextView title = new TextView(activity);
            View close = new View(activity);
            screen.addView(title);
            List<View> clickViews = new ArrayList<>();
            clickViews.add(title);
            // title is both the registered click view and, with close, one of the views clicked
            // after the idle, so the bound listeners fire.
            unifiedData.bindViewForInteraction(activity, title, clickViews, null, close);
            idle();
            title.performClick();
            close.performClick();
            // This bid result arrives only after show and clicks, following a load that used no
            // bidding.
            unified.notifyBiddingResult(new WMBidResult(true, "90"));
            unified.destroyAd();

            step("errors: empty placement id, SDK throws on load, SDK load failure");
            // This adapter is also labelled reward, so its lines read [reward] alongside the first
            // one's.
            RewardAdAdapter failing = adapter("reward", new RewardAdAdapter());
            // Empty placement id, then a throwing load, then a load failing with code 40020; each
            // switch is reset before the next, so only one failure is active at a time.
            failing.loadAd(activity, null, extras("placementId", ""));
            AdStub.throwOnLoad = true;
            failing.loadAd(activity, null, extras("placementId", "rv-2"));
            AdStub.throwOnLoad = false;
            AdStub.failCode = 40020;
            failing.loadAd(activity, null, extras("placementId", "rv-2"));
            idle();
            // showAd follows a load that failed, so nothing is loaded to show.
            failing.showAd(activity, new HashMap<>(), null);

            step("errors: native with a non-Activity context, unsupported native type, no ad in the fill");
            NativeAdAdapter nat = adapter("native", new NativeAdAdapter());
            // An application context instead of an Activity.
            nat.loadAd(activity.getApplicationContext(), null, extras("placementId", "nx-2"));
            nat.nativeAdType = 2;
            nat.loadAd(activity, null, extras("placementId", "nx-2"));
            // failCode returns to 0, so only emptyFill is active for the next two loads.
            AdStub.failCode = 0;
            AdStub.emptyFill = true;
            nat.nativeAdType = 0;
            nat.loadAd(activity, null, extras("placementId", "nx-2"));
            idle();
            nat.nativeAdType = 1;
            nat.loadAd(activity, null, extras("placementId", "nu-2"));
            idle();
        } finally {
            // Static switches are put back, so later runs in the same process start clean.
            AdStub.log = s -> { };
            AdStub.throwOnLoad = AdStub.emptyFill = false;
            AdStub.failCode = 0;
        }
    }

    /**
     * Installs the printing listener on the adapter and returns it typed as passed, so callers
     * keep its concrete class; name is used only as the log prefix.
     */
    private <T extends WMCustomAdapter> T adapter(String name, T adapter) {
        adapter.listener = (call, arg) -> {
            System.out.println("[" + name + "] " + call + (arg == null ? "" : " " + arg));
            // A List argument carries loaded ad data and is kept for the native steps.
            if (arg instanceof List) {
                loaded = (List<?>) arg;
            }
        };
        return adapter;
    }

    /**
     * Arguments alternate key then value; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> extras(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Runs every task due now on Robolectric's main looper, which is where adapter and SDK
     * callbacks land.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void step(String title) {
        System.out.println("-- " + title);
    }
}
