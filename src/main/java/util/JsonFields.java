/*
 * Collects static helpers: JSON field readers that yield null instead of a default, bound clamps,
 * an exclusive-end range builder, builders for the page's reward-ad request and a sign-in failure
 * Intent, and forwards to the standard CoroutineContext.Element default methods for Java
 * implementers.
 */
package util;

import kotlin.coroutines.CoroutineContext;

import ad.reward.RewardAdPayload;

import android.content.Intent;

import ranges.IntSpan;

import java.util.Iterator;
import java.util.LinkedHashMap;


import org.json.JSONObject;

/** Small helpers for reading JSON fields, and the default rules of a coroutine-context element. */
public final class JsonFields {
    private JsonFields() {
    }

    /** The string under key, or null when the key is missing or JSON null. */
    public static String optStringOrNull(String key, JSONObject json) {
        // isNull is true for a missing key and for JSON null. Any other value goes through
        // optString, so a number 5 comes back as "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public static CoroutineContext.Element elementGet(CoroutineContext.Element element, CoroutineContext.Key key) {
        // The default returns the element itself when its key equals key, and null otherwise.
        return CoroutineContext.Element.DefaultImpls.get(element, key);
    }

    public static CoroutineContext elementMinusKey(CoroutineContext.Element element, CoroutineContext.Key key) {
        // The default returns the empty context when the key matches, and the element unchanged
        // otherwise.
        return CoroutineContext.Element.DefaultImpls.minusKey(element, key);
    }

    public static CoroutineContext elementPlus(CoroutineContext.Element element, CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(element, context);
    }

    public static long clamp(long value, long min, long max) {
        // The upper bound is applied before the lower one: clamp(15, 0, 10) gives 10 and clamp(-3,
        // 0, 10) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clampLong(long value, long min, long max) {
        return clamp(value, min, max);
    }

    public static int coerceIn(int value, int min, int max) {
        return clamp(value, min, max);
    }

    public static Boolean optBooleanOrNull(String key, JSONObject json) {
        Object value = json.opt(key);
        // Only a real JSON boolean counts; the string "true" gives null.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static Integer optIntOrNull(String key, JSONObject json) {
        Object value = json.opt(key);
        // Any number is cut down to an int, so 2.9 gives 2; a numeric string such as "5" gives
        // null.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    /** The range from start up to, but not including, end. */
    public static IntSpan until(int start, int end) {
        // until(0, 3) covers 0, 1 and 2; until(0, 0) has last -1 and is empty.
        return new IntSpan(start, end - 1, 1);
    }

    /** The reward-ad request the page sends: scene, userId, adWatchId, pid and extra options. */
    public static RewardAdPayload parseRewardAd(JSONObject data) {
        LinkedHashMap options = new LinkedHashMap();
        JSONObject extra = data.optJSONObject("options");
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are copied as opt returns them, so nested objects and arrays stay JSON
                // types.
                options.put(key, extra.opt(key));
            }
        }
        // optString gives "" for a missing field, so absent fields become empty strings rather
        // than null.
        return new RewardAdPayload(data.optString("scene"), data.optString("userId"), data.optString("adWatchId"), data.optString("pid"), options);
    }

    /** The result a failed sign-in hands back: its code and description as extras. */
    public static Intent failureIntent(int code, String description) {
        return new Intent().putExtra("extra_oauth_result_code", code).putExtra("extra_oauth_result_description", description);
    }
}
