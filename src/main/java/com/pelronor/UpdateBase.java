/*
 * Base for an update check: subclasses get empty hooks for begin, finish and messages, and
 * parseUpdate turns a response string into UpdateInfo. By default dispatchResult only lets the
 * worker proceed.
 */
package com.pelronor;

import com.mdlife.source.fastjson.com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

public class UpdateBase {

    protected void dispatchResult(UpdateInfo result, UpdateWorker worker) {
        // The default ignores the result and always continues the worker.
        worker.proceed();
    }

    protected void onBegin() {

    }

    protected void onFinish() {

    }

    protected void onMessage(String msg) {
    }

    protected UpdateInfo parseUpdate(String str) {
        UpdateInfo result = new UpdateInfo();
        try {
            JSONObject obj = MDJsonUtil.parseStrToJSONObj(str);
            // A top-level update key wins over success, so a response with both uses this flat
            // format.
            if (obj.containsKey("update")) {
                result.setHasUpdate(obj.getBoolean("update"))
                        .setResponse(str)
                        .setVersion(obj.getString("new_version"))
                        .setDownloadUrl(obj.getString("client_file_url"))
                        .setTargetSize(obj.getLong("target_size"))
                        .setTitle(obj.getString("update_title"))
                        .setMessage(obj.getString("update_message"))
                        .setForce(obj.getBoolean("constraint"))
                        .setMd5(obj.getString("new_md5"));

            } else if (obj.containsKey("success")) {
                // This shape carries no target size, so that field keeps UpdateInfo's default.
                JSONObject data = obj.getJSONObject("data");
                result.setHasUpdate(data.getBoolean("canUpdate"))
                        .setResponse(str)
                        .setVersion(data.getString("version"))
                        .setDownloadUrl(data.getString("downloadUrl"))
                        .setTitle(data.getString("update_title"))
                        .setMessage(data.getString("message"))
                        .setForce(data.getBoolean("isForce"))
                        .setMd5(data.getString("md5"));

            }
        } catch (Exception e) {
            // Any parse failure leaves the result partly or wholly unfilled, but it is still
            // returned and is never null.
            e.printStackTrace();
        }
        return result;
    }
}
