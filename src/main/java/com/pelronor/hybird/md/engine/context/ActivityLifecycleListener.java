/*
 * Receives the stop and destroy events that MDApplication forwards for the app's activities.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;

/**
 * 应用内Activity停止、销毁的监听
 */
public interface ActivityLifecycleListener {

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
