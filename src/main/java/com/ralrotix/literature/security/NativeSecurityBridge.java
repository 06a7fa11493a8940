/*
 * Puts a native library behind a singleton. Each named public method calls ensureLoaded, which
 * loads "ralrotix_security" on first use, and then passes its arguments to one native method. The
 * library is loaded at most once per process, since the flag and the load share one synchronized
 * method. Calling a native method before the library has been loaded fails with
 * UnsatisfiedLinkError, which is why the wrappers load it first.
 */
package com.ralrotix.literature.security;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class NativeSecurityBridge {
    public static final NativeSecurityBridge INSTANCE = new NativeSecurityBridge();
    public static final int $stable;
    /**
     * Set only by ensureLoaded. It is static, while the lock is on the single instance made by the
     * private constructor.
     */
    private static boolean loaded;

    static {
        $stable = 8;
    }

    private NativeSecurityBridge() {
    }

    /**
     * loaded becomes true only after loadLibrary returns. If loading throws, the flag stays false
     * and the next wrapper call tries again.
     */
    private final synchronized void ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("ralrotix_security");
            loaded = true;
        }
    }

    /**
     * The one-letter native methods are public but skip ensureLoaded. The named wrappers below are
     * the calls that make sure the library is present first.
     */
    public final native byte[] a(byte[] plaintext, byte[] key);

    public final native byte[] b(byte[] envelope, byte[] key);

    public final native byte[] c(byte[] data, String key);

    public final native String d(String key);

    public final native String e(Context context);

    public final native boolean f();

    public final native boolean g();

    public final native boolean h();

    public final native boolean i();

    /**
     * Every wrapper from here down has the same shape: ensure the library is loaded, then return
     * the native result unchanged.
     */
    public final byte[] encryptEnvelope(byte[] plaintext, byte[] key) {
        ensureLoaded();
        return a(plaintext, key);
    }

    public final byte[] decryptEnvelope(byte[] envelope, byte[] key) {
        ensureLoaded();
        return b(envelope, key);
    }

    public final byte[] hmacSha256(byte[] data, String key) {
        ensureLoaded();
        return c(data, key);
    }

    public final String honeyValue(String key) {
        ensureLoaded();
        return d(key);
    }

    public final String deviceId(Context context) {
        ensureLoaded();
        return e(context);
    }

    public final boolean isEmulator() {
        ensureLoaded();
        return f();
    }

    public final boolean isRooted() {
        ensureLoaded();
        return g();
    }

    public final boolean hasTracer() {
        ensureLoaded();
        return h();
    }

    public final boolean hasInjectionTrace() {
        ensureLoaded();
        return i();
    }
}
