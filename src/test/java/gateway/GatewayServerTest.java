package gateway;

import static org.junit.Assert.assertEquals;

import canonical.CanonicalJson;
import com.ralrotix.literature.security.NativeSecurityBridge;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import secure.ByteEncoding;
import secure.TokenStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GatewayServerTest {
    private final NativeSecurityBridge bridge = NativeSecurityBridge.INSTANCE;
    private GatewayServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** Sends one envelope built as SecureGatewayClient.sendToNode builds it; guardKey signs the guard. */
    private JSONObject call(String action, JSONObject data, String token, String secret, String guardKey) throws Exception {
        JSONObject signed = new JSONObject().put("v", 1).put("action", action).put("ts", System.currentTimeMillis() / 1000L)
                .put("nonce", UUID.randomUUID().toString()).put("deviceId", "d1").put("authRequired", secret != null).put("data", data);
        if (token != null) signed.put("token", token);
        if (secret != null) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(CanonicalJson.encode(data).getBytes(StandardCharsets.UTF_8))) {
                sha.append(String.format("%02x", b));
            }
            String input = String.join("\n", "1", action, signed.opt("ts").toString(), signed.getString("nonce"), token, sha);
            signed.put("sessionGuard", ByteEncoding.encode(bridge.hmacSha256(input.getBytes(StandardCharsets.UTF_8), guardKey)));
            signed.put("honey", bridge.honeyValue(secret));
        }
        byte[] sealed = bridge.encryptEnvelope(CanonicalJson.encode(signed).getBytes(StandardCharsets.UTF_8),
                "TZ2".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/api/secure/gateway").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("TZ2.s2-and-1." + ByteEncoding.encode(sealed)).getBytes(StandardCharsets.UTF_8));
        }
        return new TokenStore(null).openResponse(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void registersThenServesProfileOnlyWithAValidGuard() throws Exception {
        server = GatewayServer.start(0);
        JSONObject account = new JSONObject().put("username", "alice").put("password", "pw");
        JSONObject session = call("auth.register", account, null, null, null).getJSONObject("data");
        String token = session.getString("token");
        String secret = session.getString("sessionSecret");
        // keys out of order, escapes and a fraction: the guard only matches if both canonical forms agree
        JSONObject data = new JSONObject().put("z", "a/b\"\n✓").put("a", new JSONArray().put(1.5).put(-2)).put("m", JSONObject.NULL);
        JSONObject profile = call("user.profile", data, token, secret, secret);
        assertEquals(0, profile.getInt("code"));
        assertEquals("alice", profile.getJSONObject("data").getString("username"));
        assertEquals(401, call("user.profile", data, token, secret, "wrong").getInt("code"));
        assertEquals(409, call("auth.register", account, null, null, null).getInt("code"));
        call("auth.logout", new JSONObject(), token, secret, secret);
        assertEquals(401, call("user.profile", data, token, secret, secret).getInt("code"));
    }
}
