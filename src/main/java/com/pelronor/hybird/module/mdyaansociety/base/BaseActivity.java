/*
 * Base activity that keeps every live instance on a shared static stack so that any one of them
 * can close the rest. Each instance pushes itself in onCreate and leaves the stack in finish or
 * onDestroy. It also registers a receiver for the "activity_finish" action, so sendBroad ends
 * every registered instance.
 */
package com.pelronor.hybird.module.mdyaansociety.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.Stack;

public class BaseActivity extends Activity {
	protected Context mContext; // 上下文
	protected Activity mActivity; // 活动内容
	private static final Stack<BaseActivity> _stack = new Stack<BaseActivity>(); // 存放Activity对象的栈
	protected int coreW;
	protected int coreH;
	protected static final int ABSX = 30;
	protected static final int ABSY = 100;
	protected static final int FACERECT_W = 100; // 人脸识别框的尺寸
	protected static final String TAG = "iMagPay";
	public Intent intentBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_stack.push(this); // 将活动压入栈中
		mContext = this;
		mActivity = this;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The cast happens before dividing, so an xdpi of 320.5 gives 320 / 2 = 160; coreH divides
		// first, giving 160.25, then truncates to 160.
		coreW = (int) dm.xdpi / 2;
		coreH = (int) (dm.ydpi / 2);
		registerBroadcastAndIntentFilter();
	}

	/**
	 * @describe 出栈
	 */
	@Override
	public void finish() {
		// Only removes the top entry; an activity finishing lower in the stack leaves it in onDestroy.
		if (!_stack.isEmpty() && _stack.peek() == this) {
			_stack.pop();
		}
		super.finish();
	}

	/**
	 * @describe 全部出栈并结束
	 */

	public void finishAll() {
		while (!_stack.isEmpty()) {
			// Popping before calling finish leaves another entry on top, so the peek check in
			// finish does not pop a second time.
			_stack.pop().finish();
		}
	}

	private void registerBroadcastAndIntentFilter() {
		mIntentFilter.addAction("activity_finish");
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	private void unregisterBroadcastAndIntentFilter() {
		try {
			// Wrapped because unregistering a receiver that is not registered throws.
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		_stack.remove(this);
		unregisterBroadcastAndIntentFilter();
		super.onDestroy();
	}

	IntentFilter mIntentFilter = new IntentFilter();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("activity_finish")) {
				finish();
			}
		}
	};

	protected void sendBroad() {
		intentBroad = new Intent("activity_finish");
		// Every instance registered for this action, this one included, finishes when it receives
		// the broadcast.
		sendBroadcast(intentBroad);
		this.finish();
	}

}
