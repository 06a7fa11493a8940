// Stand-in for the mediation SDK's JSON helper (com.velrilio.sdk.common.util.JsonUtil).
package com.velrilio.sdk.common.util;

import org.json.JSONObject;

import java.util.Map;

public final class JsonUtil {
    public static String mapToJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
