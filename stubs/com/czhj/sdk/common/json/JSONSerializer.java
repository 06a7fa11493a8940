// Stand-in for the czhj common library's JSON serializer (com.czhj.sdk.common.json.JSONSerializer).
package com.czhj.sdk.common.json;

import org.json.JSONObject;

public final class JSONSerializer {
    /** The value as JSON text (maps as objects, lists as arrays). */
    public static String Serialize(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
