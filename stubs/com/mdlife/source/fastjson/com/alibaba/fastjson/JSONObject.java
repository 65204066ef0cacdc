/*
 * Stand-in for the relocated copy of fastjson's JSONObject: a com.alibaba.fastjson.JSONObject whose nested
 * objects come back under this name too.
 */
package com.mdlife.source.fastjson.com.alibaba.fastjson;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

    public JSONObject(Map<String, Object> map) {
        super(map);
    }

    @Override
    public JSONObject getJSONObject(String key) {
        com.alibaba.fastjson.JSONObject object = super.getJSONObject(key);
        // Each call makes a new wrapper, unlike fastjson, which returns the stored JSONObject
        // itself.
        return object == null ? null : new JSONObject(object);
    }
}
