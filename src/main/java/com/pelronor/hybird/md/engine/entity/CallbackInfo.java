/*
 * Plain holder that MDModule.excuteCallback unpacks into one md.callByMDNativie call in the page.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 回调给页面的数据：callbackId、data、error
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
