/*
 * Keeps the running Application in a static field set in onCreate, so getInstance and getContext
 * only work after the process has created it. It registers itself for activity lifecycle callbacks
 * and passes only the stopped and destroyed events to a single listener, ignoring the rest.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * 应用入口，提供全局上下文，并把Activity的停止、销毁转给监听者
 */
public class MDApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate runs; getContext throws NullPointerException if called before then.
     */
    private static MDApplication instance;
    /**
     * Only one listener is held: setting a new one replaces the old one, and while it is null
     * events are dropped.
     */
    private ActivityLifecycleListener activityLifecycleListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static MDApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public void setActivityLifecycleListener(ActivityLifecycleListener listener) {
        activityLifecycleListener = listener;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activityLifecycleListener != null) activityLifecycleListener.onActivityStopped(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activityLifecycleListener != null) activityLifecycleListener.onActivityDestroyed(activity);
    }

    /**
     * These lifecycle callbacks are required by the interface but unused.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
