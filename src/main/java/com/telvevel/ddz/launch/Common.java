package com.telvevel.ddz.launch;

import android.app.Activity;
import android.content.Context;

import com.telvevel.R;

/**
 * Settings shared by the launch, login and ad code. The login answer overwrites most of them.
 */
public class Common {
	/** Base address of the game server; a run or a test points it at a server of its own. */
	public static String SERVER_ADDR = "https://ddz-server.example";

	/**
	 * Zero and empty until the login answer sets them; code that reads them earlier gets these
	 * defaults.
	 */
	public static int AD_CNT = 0;
	public static int HALL_BEAN = 0;
	public static int TASK_BEAN = 0;
	public static int BANKRUPT_BEAN = 0;
	public static int SEND_EVENT_FLAG = 0;
	public static int EXIT_AD_FLAG = 0;
	public static int BANNER_AD_BEGIN_INDEX = 0;
	public static int CARDENOTE_NUM = 0;
	public static int QIANLIYAN_NUM = 0;
	public static int GIFT_BEAN = 0;
	public static int GIFT_QIANLIYAN_NUM = 0;
	public static int VIDEO_AD_RATE = 0;

	public static String BANNER_ID = "";
	public static String INTERSTITIAL_ID = "";
	public static String INTERSTITIAL_REWARD_ID = "";
	public static String SPLASH_ID = "";

	/** The last note the login check left. */
	private static String textException = "";

	// 用户协议与隐私政策说明
	public static String getPrivateStr1(Context context) {
		// Resolved through the context, so the text follows the app's current resources and
		// locale.
		return context.getString(R.string.private_str1);
	}

	public static String getLoginAddr(Activity activity) {
		// Built on each call, so a SERVER_ADDR changed later is used by this address and the one
		// below.
		return SERVER_ADDR + "/login";
	}

	public static String getdUserAddr() {
		return SERVER_ADDR + "/deluser";
	}

	public static void setTextException(String text) {
		textException = text;
	}
}
