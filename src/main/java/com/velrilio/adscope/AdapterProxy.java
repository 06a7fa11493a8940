/*
 * Stateless static helpers. getBiddingToken returns a map that is either empty or holds a single
 * token entry, and buildBiddingInfo returns a map with the winning price and, for a loss, a reason
 * code.
 */
package com.velrilio.adscope;

import android.content.Context;
import android.util.Base64;

import com.velrilio.sdk.models.WMBidResult;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the adapters share for bidding: the token a header-bidding request carries, and the info
 * sent with a win or loss notice.
 */
public final class AdapterProxy {

    /** Reason given with a loss notice: another bid paid more. */
    static final int LOSS_LOWER_PRICE = 1;

    private AdapterProxy() {
    }

    /**
     * "token": Base64 of {"placementId", "package"} naming the slot and this app; empty without a
     * placement id.
     */
    public static Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        Map<String, String> token = new HashMap<>();
        Object placementId = serverExtras == null ? null : serverExtras.get("placementId");
        // A null map, a missing key or a value whose text is empty all give the empty map; any
        // other value is turned into text, so 0 becomes the string 0.
        if (placementId == null || String.valueOf(placementId).isEmpty()) {
            return token;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("placementId", String.valueOf(placementId));
        fields.put("package", context.getPackageName());
        byte[] json = new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the token on one line with no trailing newline; for example, placement 123
        // encodes a JSON object holding placementId 123 and the package name.
        token.put("token", Base64.encodeToString(json, Base64.NO_WRAP));
        return token;
    }

    /** "winPrice": the winning eCPM; a loss adds "lossReason". */
    public static Map<String, Object> buildBiddingInfo(WMBidResult result) {
        Map<String, Object> info = new HashMap<>();
        // The winning eCPM is sent on a loss as well.
        info.put("winPrice", result.winEcpm);
        if (!result.isWin) {
            // Every loss reports LOSS_LOWER_PRICE.
            info.put("lossReason", LOSS_LOWER_PRICE);
        }
        return info;
    }
}
