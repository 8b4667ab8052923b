/*
 * Keeps the latest battery level from ACTION_BATTERY_CHANGED broadcasts as a fraction and returns
 * it rounded to two decimals.
 */
package com.torvilia.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryChangedReceiver extends BroadcastReceiver {
	/**
	 * 剩余电量valude
	 */
	float _remainingPower = 0.0f;   

	/**
	 * @func: 获取广播
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
			return;
		}
		// Missing extras default to 1, so absent data gives a ratio of 1.0.
		int nRemainPower = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
		int nTotalPower = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		// 避免除数为0的异常       
		nTotalPower = (nTotalPower != 0) ? nTotalPower : Integer.MAX_VALUE;
		//计算剩余电量比       
		_remainingPower = (nRemainPower * 1.0f) / nTotalPower;
	}
	
	public float getRemainingPower() {
		// For example, level 57 of scale 100 gives 0.57; times 100 rounds to 57, and dividing by
		// 100 returns 0.57.
		return Math.round(_remainingPower * 100) / 100f;
	}
}
