/*
 * Reads config.json from assets with Gson and caches the result for the process, so later calls
 * return the same instance.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.io.InputStreamReader;

/**
 * 读取 assets/widget/config.json
 */
public class MDConfigLoad {
    public static final String CONFIG_PATH = "widget/config.json";
    private static ConfigInfo configInfo;

    /**
     * synchronized so concurrent first calls parse the file only once.
     */
    public static synchronized ConfigInfo loadConfigInfo(Context context) {
        if (configInfo == null) {
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(CONFIG_PATH), "UTF-8")) {
                configInfo = MDGsonUtil.getInstance().fromJson(reader, ConfigInfo.class);
            } catch (Exception e) {
                MDModlueUtil.log("读取" + CONFIG_PATH + "失败:" + e);
                // On failure, returns a new empty ConfigInfo without caching it, so the next call
                // tries again; its fields are null except appSetting.
                return new ConfigInfo();
            }
        }
        return configInfo;
    }
}
