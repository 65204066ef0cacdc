/*
 * Shares one Gson instance and converts between JSON text and string-keyed maps.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class MDGsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getInstance() {
        return gson;
    }

    public static <T> HashMap<String, T> jsonToMap(String json) {
        // Always parses as HashMap<String, Object> whatever T is, so Gson returns numbers as
        // Double; null or empty input gives an empty map.
        HashMap<String, T> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
        return map != null ? map : new HashMap<String, T>();
    }

    public static String mapToJson(Map<String, ?> map) {
        return gson.toJson(map);
    }
}
