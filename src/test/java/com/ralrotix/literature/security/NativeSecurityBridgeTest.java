/*
 * Calls NativeSecurityBridge directly, without an activity, and compares its results with the
 * JDK's own crypto. It covers sealing and opening an envelope, HMAC-SHA256, the honey value, and
 * the device id kept in the files directory. A sealed envelope is 28 bytes longer than its
 * plaintext. Opening returns null, without throwing, on any change, a wrong key or short input.
 */
package com.ralrotix.literature.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// Robolectric, like the app's tests, so the library is loaded by one class loader per run.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeSecurityBridgeTest {
    private final NativeSecurityBridge bridge = NativeSecurityBridge.INSTANCE;
    private final byte[] key = "TZ2".getBytes(StandardCharsets.UTF_8);

    @Test
    public void sealedEnvelopeOpensOnlyIntactAndWithItsKey() {
        byte[] plain = "{\"a\":\"é\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = bridge.encryptEnvelope(plain, key);
        // The plaintext is 10 UTF-8 bytes, since é takes two, so the sealed form is 12 + 10 + 16 =
        // 38 bytes.
        assertEquals(12 + plain.length + 16, sealed.length);
        assertArrayEquals(plain, bridge.decryptEnvelope(sealed, key));
        byte[] tampered = sealed.clone();
        // Flipping one bit at offset 14, past the first 12 bytes, must make opening fail.
        tampered[14] ^= 1;
        assertNull(bridge.decryptEnvelope(tampered, key));
        assertNull(bridge.decryptEnvelope(sealed, "TZ3".getBytes(StandardCharsets.UTF_8)));
        // 27 bytes is shorter than the 28 bytes of overhead alone, so it cannot open.
        assertNull(bridge.decryptEnvelope(Arrays.copyOf(sealed, 27), key));
    }

    @Test
    public void hmacAndHoneyMatchJavaCrypto() throws Exception {
        // The non-ASCII secret checks that the native side uses the secret's UTF-8 bytes as the
        // HMAC key.
        String secret = "sécret-☃";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertArrayEquals(mac.doFinal("data".getBytes(StandardCharsets.UTF_8)),
                bridge.hmacSha256("data".getBytes(StandardCharsets.UTF_8), secret));
        StringBuilder honey = new StringBuilder();
        // The honey value is the first 16 bytes of the HMAC of a fixed label under the secret,
        // written as 32 lowercase hex digits.
        for (byte b : Arrays.copyOf(mac.doFinal("ralrotix-honey-v1".getBytes(StandardCharsets.UTF_8)), 16)) {
            honey.append(String.format("%02x", b));
        }
        assertEquals(honey.toString(), bridge.honeyValue(secret));
    }

    @Test
    public void deviceIdIsCreatedOnceAndKept() {
        Context context = RuntimeEnvironment.getApplication();
        // The first call creates the id file, and the second call must read back the same
        // 32-hex-digit id.
        String id = bridge.deviceId(context);
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertTrue(new File(context.getFilesDir(), ".ralrotix_device_id").exists());
        assertEquals(id, bridge.deviceId(context));
    }
}
