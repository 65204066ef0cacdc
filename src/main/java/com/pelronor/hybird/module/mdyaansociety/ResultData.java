/*
 * Plain data holder for a liveness outcome; each of its three fields has a getter and a setter,
 * and nothing checks or links them.
 */
package com.pelronor.hybird.module.mdyaansociety;

/**
 * 活体检测结果：交给 SocietyListener，以 JSON 回到页面
 */
public class ResultData {
    //是否通过
    private boolean status;
    //结果说明
    private String msg;
    //通过时的人脸照片(Base64 JPEG)
    private String faceImage;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(String faceImage) {
        this.faceImage = faceImage;
    }
}
