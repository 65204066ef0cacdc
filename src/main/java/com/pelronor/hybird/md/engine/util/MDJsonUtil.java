/*
 * Thin wrappers over the bundled fastjson JSON class for parsing and writing JSON.
 */
package com.pelronor.hybird.md.engine.util;

import com.mdlife.source.fastjson.com.alibaba.fastjson.JSON;
import com.mdlife.source.fastjson.com.alibaba.fastjson.JSONObject;

public class MDJsonUtil {
    public static JSONObject parseStrToJSONObj(String str) {
        // Wraps the parsed result in a new JSONObject.
        return new JSONObject(JSON.parseObject(str));
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
