/*
 * One class serves three targets, and each method casts target to the type it expects, so a method
 * called on a holder built for another purpose throws ClassCastException. The reward constructor
 * stores the manager, and every listener callback wraps its arguments in a task and hands it to
 * runOnMain, so SDK callbacks from any thread reach the manager on the main thread in posting
 * order. The token methods form a pair: seal encrypts and then encodes, and openStored decodes and
 * then decrypts.
 */
package com.google.gson.internal.bind;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import ad.reward.AdxRewardManager;
import ad.reward.LoadSuccessTask;
import ad.reward.RewardErrorTask;
import ad.reward.RewardEventTask;

import com.bazy.adx.AdRewardVerify;
import com.bazy.adx.BazyAdxRewardListener;
import com.bazy.adx.domain.BazyAdxError;
import com.ralrotix.literature.security.NativeSecurityBridge;

import java.nio.charset.StandardCharsets;

import secure.ByteEncoding;

/**
 * A holder whose target is what it works on: over token preferences it reads and seals values,
 * over the ConnectivityManager it names the active network, and built with the reward manager it is
 * the reward SDK's listener: each SDK callback becomes a task the manager runs on the main thread.
 */
public final class TargetHolder implements BazyAdxRewardListener {
    /**
     * Public and untyped; the int constructor leaves it null, so it must be assigned before any
     * method runs.
     */
    public Object target;

    public TargetHolder(int kind, int unused) {
    }

    public TargetHolder(AdxRewardManager manager) {
        this.target = manager;
    }

    /** The value stored under key in the preferences held in target, opened; null when absent or unopenable. */
    public String openStored(String key) {
        // A missing key gives null before any decoding is attempted.
        String stored = ((SharedPreferences) this.target).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // decode reverses the encode done in seal, and the same label bytes are passed on both
            // sides.
            byte[] plain = NativeSecurityBridge.INSTANCE.decryptEnvelope(ByteEncoding.decode(stored),
                    "ralrotix_secure_tokens".getBytes(StandardCharsets.UTF_8));
            // A null plaintext from the bridge also gives null.
            return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** Seals text for the token preferences. */
    public static String seal(String text) {
        // The result is the encoded text, so it can be stored as a preferences string.
        return ByteEncoding.encode(NativeSecurityBridge.INSTANCE.encryptEnvelope(text.getBytes(StandardCharsets.UTF_8),
                "ralrotix_secure_tokens".getBytes(StandardCharsets.UTF_8)));
    }

    /** The active network of the ConnectivityManager held in target: wifi, cellular, ethernet, other or none. */
    public String networkType() {
        ConnectivityManager manager = (ConnectivityManager) this.target;
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Null capabilities report none.
        if (caps == null) {
            return "none";
        }
        // Transports are checked in order, so a network that has both wifi and cellular reports
        // wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
    }

    private AdxRewardManager manager() {
        // Throws ClassCastException when the holder was built over preferences or connectivity.
        return (AdxRewardManager) this.target;
    }

    @Override
    public void onRewardAdLoaded(String pid) {
        // runOnMain runs the task at once if this callback is already on the main thread, and
        // posts it otherwise.
        manager().runOnMain(new LoadSuccessTask(manager(), pid));
    }

    @Override
    public void onRewardAdLoadError(String pid, BazyAdxError error) {
        // Load and show errors share RewardErrorTask; the last argument is 1 here for a load error
        // and 0 below for a show error.
        manager().runOnMain(new RewardErrorTask(manager(), error, pid, 1));
    }

    @Override
    public void onRewardAdShowError(String pid, BazyAdxError error) {
        manager().runOnMain(new RewardErrorTask(manager(), error, pid, 0));
    }

    @Override
    public void onRewardAdPlayStart() {
        // Play start, play end, close and click each become a RewardEventTask, with kinds 3, 2, 4
        // and 5.
        manager().runOnMain(new RewardEventTask(manager(), 3));
    }

    @Override
    public void onRewardVerify(String transId, AdRewardVerify verify) {
        // Verification uses another RewardErrorTask constructor, which also takes the transaction
        // id and this holder.
        manager().runOnMain(new RewardErrorTask(transId, this, manager(), verify));
    }

    @Override
    public void onRewardAdPlayEnd() {
        manager().runOnMain(new RewardEventTask(manager(), 2));
    }

    @Override
    public void onRewardAdClosed() {
        manager().runOnMain(new RewardEventTask(manager(), 4));
    }

    @Override
    public void onRewardAdClicked() {
        manager().runOnMain(new RewardEventTask(manager(), 5));
    }
}
