package com.telvevel.ddz.launch;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the ad state the popup and the launch read: the last clicked ad, the ad type and how often
 * a rewarded ad was closed.
 */
public class AdManager {
	/**
	 * Static, so the values are shared by every instance and outlive onADDestroy.
	 */
	public static int adClick = 0;
	public static int adType = 0;
	public static int adCloseCnt = 0;

	private Context mContext;

	public AdManager(Context context) {
		mContext = context;
	}

	/**
	 * Drops the context so a destroyed activity is not kept reachable through this manager.
	 */
	public void onADDestroy() {
		Log.i("AdManager", "onADDestroy");
		mContext = null;
	}
}
