// Stand-in for the Bazy ADX ad SDK (com.bazy.adx), which no registry serves. It serves no ads: it
// knows the placements in PLACEMENTS and lets the app's reward code run. Only the calls the app makes.
package com.bazy.adx;

import android.app.Activity;
import android.app.Application;

import com.bazy.adx.domain.BazyAdxPrevDto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class BazyAdx {
    private static final BazyAdx INSTANCE = new BazyAdx();
    /** Placement ids this stand-in can fill; a load for any other fails. */
    public static final Set<String> PLACEMENTS = new HashSet<>(Arrays.asList("local-reward"));
    /** When a test sets it, loads never answer, as with an ad server that does not reply. */
    public static volatile boolean neverLoad;

    volatile String appId;

    public static BazyAdx getInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, String appId) {
        this.appId = appId;
    }

    public void setDebugEnabled(boolean enabled) {
    }

    public void setAdultContentEnabled(boolean enabled) {
    }

    public void setPersonalizedAdvertisingEnabled(boolean enabled) {
    }

    public void preloadAds(Activity activity, BazyAdxPrevDto dto) {
    }
}
