/*
 * Turns a gateway answer into JSON. It checks the prefix, takes the Base64 envelope after the
 * second dot, decodes it, opens it through the native security bridge and parses the result. Any
 * failure before parsing becomes one RewardException.
 */
package secure;

import ad.reward.RewardException;

import com.google.gson.internal.bind.TargetHolder;
import com.ralrotix.literature.security.NativeSecurityBridge;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The sealed token preferences and the opening of gateway answers. */
public final class TokenStore {
    public final TargetHolder prefs;

    public TokenStore(TargetHolder prefs) {
        this.prefs = prefs;
    }

    /**
     * Opens a gateway answer of the same form as a request, "TZ2.<keyId>.<base64url envelope>",
     * the envelope sealed under the key "TZ2", and parses the JSON inside.
     */
    public JSONObject openResponse(String body) throws RewardException, JSONException {
        String text = body.trim();
        // Searching from index 4, just past the four-character prefix, finds the dot that ends the
        // key id: "TZ2.k1.AAAA" gives 6 and the envelope "AAAA".
        int dot = text.indexOf('.', 4);
        byte[] plain = null;
        // With no second dot, dot is -1 and plain stays null; the key id itself is never read.
        if (text.startsWith("TZ2.") && dot > 0) {
            try {
                plain = NativeSecurityBridge.INSTANCE.decryptEnvelope(ByteEncoding.decode(text.substring(dot + 1)),
                        "TZ2".getBytes(StandardCharsets.UTF_8));
            } catch (IllegalArgumentException notBase64) {
                // Text that is not Base64 is treated like a failed decryption.
                plain = null;
            }
        }
        // A null from the bridge and a bad envelope end in the same exception, so callers cannot
        // tell them apart.
        if (plain == null) {
            throw new RewardException("Response decryption failed");
        }
        // JSONException propagates when the opened text is not a JSON object.
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }
}
