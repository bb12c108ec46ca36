/*
 * Turns each battery broadcast into a whole percentage for the native game: level 30 on scale 200
 * gives 30*100/200 = 15, and integer division drops any fraction.
 */
package com.telvevel.ddz.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电量变化时的监听，把剩余电量百分比交给游戏
 */
public class DumpEnergyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		JNIHelper.onDumpEnergyChanged(level * 100 / scale);
	}
}
