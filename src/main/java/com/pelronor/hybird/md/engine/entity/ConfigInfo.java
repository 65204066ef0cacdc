/*
 * Gson target for config.json, loaded by MDConfigLoad; fields absent from the JSON stay null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.Map;

/**
 * config.json 的内容
 */
public class ConfigInfo {
    public AppInfo appInfo;
    /**
     * Set by the field initialiser, so readers get all-false settings when the JSON has no
     * appSetting section.
     */
    public AppSetting appSetting = new AppSetting();
    /** 启动页，相对于 wgt:// */
    public String content;
    /** 模块名 navObj -> 类名 */
    public Map<String, String> modules;
    /** 第三方配置，按名称分节 */
    public Map<String, Object> thirdConfig;

    public static class AppInfo {
        public String id;
        public String appName;
        public String version;
        public String releaseTime;
    }

    public static class AppSetting {
        public boolean statusBarAppearance;
        public boolean navigationBarAppearance;
        public boolean navigationBarTransparent;
    }
}
