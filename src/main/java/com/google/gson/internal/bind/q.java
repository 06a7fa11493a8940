package com.google.gson.internal.bind;

import android.content.SharedPreferences;

import com.ralrotix.literature.security.NativeSecurityBridge;

import java.nio.charset.StandardCharsets;

import secure.ByteEncoding;

/** A holder whose field b is what the kind works on; over token preferences it reads and seals values. */
public final class q {
    public Object b;

    public q(int kind, int unused) {
    }

    /** The value stored under key in the preferences held in b, opened; null when absent or unopenable. */
    public String h(String key) {
        String stored = ((SharedPreferences) this.b).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] plain = NativeSecurityBridge.INSTANCE.decryptEnvelope(ByteEncoding.decode(stored),
                    "ralrotix_secure_tokens".getBytes(StandardCharsets.UTF_8));
            return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** Seals text for the token preferences. */
    public static String f(String text) {
        return ByteEncoding.encode(NativeSecurityBridge.INSTANCE.encryptEnvelope(text.getBytes(StandardCharsets.UTF_8),
                "ralrotix_secure_tokens".getBytes(StandardCharsets.UTF_8)));
    }
}
