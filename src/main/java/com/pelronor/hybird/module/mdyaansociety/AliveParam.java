/*
 * Carries liveness-check options from the web page's JSON to the face verification activity as an
 * Intent extra. The options are which head, mouth and eye actions to request and the countdown for
 * each action. The Parcel constructor and writeToParcel must use the same field order: three
 * booleans as bytes, then the int.
 */
package com.pelronor.hybird.module.mdyaansociety;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活体相关配置参数
 */
public class AliveParam implements Parcelable {

    //是否请求摇头
    private boolean shakeHead;
    //是否请求张嘴
    private boolean openMouth;
    //是否请求眨眼
    private boolean blinkEye;
    //请求人单个动作请求时间,即没有完成一个动作倒计时
    private int oneMotionTime;


    public AliveParam() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any nonzero byte reads as true.
     */
    protected AliveParam(Parcel in) {
        shakeHead = in.readByte() != 0;
        openMouth = in.readByte() != 0;
        blinkEye = in.readByte() != 0;
        oneMotionTime = in.readInt();
    }

    /**
     * Required by Parcelable so Android can rebuild the object from the Intent extra.
     */
    public static final Creator<AliveParam> CREATOR = new Creator<AliveParam>() {
        @Override
        public AliveParam createFromParcel(Parcel in) {
            return new AliveParam(in);
        }

        @Override
        public AliveParam[] newArray(int size) {
            return new AliveParam[size];
        }
    };

    public boolean isShakeHead() {
        return shakeHead;
    }

    public void setShakeHead(boolean shakeHead) {
        this.shakeHead = shakeHead;
    }

    public boolean isOpenMouth() {
        return openMouth;
    }

    public void setOpenMouth(boolean openMouth) {
        this.openMouth = openMouth;
    }

    public boolean isBlinkEye() {
        return blinkEye;
    }

    public void setBlinkEye(boolean blinkEye) {
        this.blinkEye = blinkEye;
    }

    public int getOneMotionTime() {
        return oneMotionTime;
    }

    public void setOneMotionTime(int oneMotionTime) {
        this.oneMotionTime = oneMotionTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are stored as 1 or 0 bytes because they are written and read as single bytes.
        dest.writeByte((byte) (shakeHead ? 1 : 0));
        dest.writeByte((byte) (openMouth ? 1 : 0));
        dest.writeByte((byte) (blinkEye ? 1 : 0));
        dest.writeInt(oneMotionTime);
    }


}
