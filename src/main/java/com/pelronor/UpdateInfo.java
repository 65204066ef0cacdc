/*
 * Plain holder for one update check result; fields start as false, null or 0 until a setter fills
 * them. Every setter returns the same object, so a parser can chain calls such as new
 * UpdateInfo().setHasUpdate(true).setVersion(v).setForce(false).
 */
package com.pelronor;

/**
 * 一次更新检查的结果，由 UpdateBase.parseUpdate 填写
 */
public class UpdateInfo {
    /**
     * False by default, so an object nobody filled reports no update.
     */
    private boolean hasUpdate;
    private String response;
    private String version;
    private String downloadUrl;
    /**
     * Held as a long, so sizes above 2 GB fit.
     */
    private long targetSize;
    private String title;
    private String message;
    private boolean force;
    private String md5;

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    /**
     * Returns this instead of void; callers that ignore the return value are unaffected.
     */
    public UpdateInfo setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
        return this;
    }

    public String getResponse() {
        return response;
    }

    public UpdateInfo setResponse(String response) {
        this.response = response;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public UpdateInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public UpdateInfo setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public long getTargetSize() {
        return targetSize;
    }

    public UpdateInfo setTargetSize(long targetSize) {
        this.targetSize = targetSize;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UpdateInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public UpdateInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public UpdateInfo setForce(boolean force) {
        this.force = force;
        return this;
    }

    public String getMd5() {
        return md5;
    }

    public UpdateInfo setMd5(String md5) {
        this.md5 = md5;
        return this;
    }
}
