package util;

import kotlin.coroutines.CoroutineContext;

import org.json.JSONObject;

/** Small helpers for reading JSON fields, and the default rules of a coroutine-context element. */
public final class JsonFields {
    private JsonFields() {
    }

    /** The string under key, or null when the key is missing or JSON null. */
    public static String optStringOrNull(String key, JSONObject json) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static CoroutineContext.Element elementGet(CoroutineContext.Element element, CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(element, key);
    }

    public static CoroutineContext elementMinusKey(CoroutineContext.Element element, CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(element, key);
    }

    public static CoroutineContext elementPlus(CoroutineContext.Element element, CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(element, context);
    }
}
