/*
 * Shared constants: two string keys, a camera id starting at -1, and the two delays FaceActivity
 * uses to schedule action voice prompts.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

/**
 * 常量
 *
 */
public class Consts {
	// 切换摄像头
	public static final String SWITCH_CAMERA = "swith_camera";
	//关闭activity
	public static final String ACTIVITY_FINISH = "activity_finish";
	//摄像头id
	public static int mOpenCameraId = -1;
	//语音播放时间间隔
	public static int PLAYE_ALIVE = 1000;
	public static int PLAYE_REPEAT_ALIVE = 6000;

}
