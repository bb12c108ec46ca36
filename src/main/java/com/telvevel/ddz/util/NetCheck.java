/*
 * Answers two network questions from system services: whether an active connection exists, and
 * which of three providers the SIM's operator code belongs to. Any other code gives 0.
 */
package com.telvevel.ddz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetCheck {
	private static final int PROVIDER_UNKNOWN = 0;
	private static final int PROVIDER_CMCC = 1; // 中国移动
	private static final int PROVIDER_UNICOM = 2; // 中国联通
	private static final int PROVIDER_TELECOM = 3; // 中国电信

	// 当前是否有可用网络
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, the result is null and so false.
		return info != null && info.isConnected();
	}

	// 根据SIM卡运营商编号取得网络提供商
	public static int getProviderKey(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		if (operator == null) {
			return PROVIDER_UNKNOWN;
		}
		// Only exact codes match, so the empty string or an unlisted code such as 46020 falls to
		// default and gives 0.
		switch (operator) {
		case "46000":
		case "46002":
		case "46004":
		case "46007":
			return PROVIDER_CMCC;
		case "46001":
		case "46006":
		case "46009":
			return PROVIDER_UNICOM;
		case "46003":
		case "46005":
		case "46011":
			return PROVIDER_TELECOM;
		default:
			return PROVIDER_UNKNOWN;
		}
	}
}
