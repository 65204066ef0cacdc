package com.icbc.bas.face.acitivity;

import android.app.Activity;

/**
 * 检测界面的基类，界面布局由子类的 setRootLayout 给出
 */
public abstract class TemplatedActivity extends Activity {
}
