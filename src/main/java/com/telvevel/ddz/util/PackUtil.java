/*
 * Reads the app's version, manifest meta-data, icon and resource ids from the package manager, and
 * the Wi-Fi MAC and telephony identifiers from system services. Each getter catches its failure
 * and returns a fallback of 0, null or empty, so a caller gets a value instead of an exception.
 */
package com.telvevel.ddz.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Package and device information. The device getters give "" where the device, or a permission the
 * player did not grant, gives nothing: the game goes on without the phone permission.
 */
public class PackUtil {
	private static final String TAG = "PackUtil";

	public static String getVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// 渠道号
	public static String getChn(Context ctx) {
		Object chn = getMetaData(ctx, "chn");
		// Any meta-data type becomes its toString form, and a missing key gives the empty string.
		return chn == null ? "" : chn.toString();
	}

	// 应用编号
	public static int getAppId(Context ctx) {
		Object appId = getMetaData(ctx, "app_id");
		// A value the manifest gives as text and not as an integer yields 0 here; it is not
		// parsed.
		return appId instanceof Integer ? (Integer) appId : 0;
	}

	public static Object getMetaData(Context ctx, String key) {
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Null covers both an app with no meta-data bundle and a key that is absent from the
			// bundle.
			return metaData == null ? null : metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getAppIcon(Context ctx) {
		return ctx.getApplicationInfo().icon;
	}

	public static String getMAC(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// Any of three gaps gives the empty string: no Wi-Fi service, no connection info, or a
		// null address.
		return info == null ? "" : orEmpty(info.getMacAddress());
	}

	public static String getImei(Context ctx) {
		try {
			return orEmpty(telephony(ctx).getDeviceId());
		} catch (SecurityException e) {
			Log.w(TAG, "getImei: " + e.getMessage());
			return "";
		}
	}

	public static String getImsi(Context ctx) {
		try {
			return orEmpty(telephony(ctx).getSubscriberId());
		} catch (SecurityException e) {
			Log.w(TAG, "getImsi: " + e.getMessage());
			return "";
		}
	}

	public static String getSIMInfo(Context ctx) {
		try {
			return orEmpty(telephony(ctx).getSimSerialNumber());
		} catch (SecurityException e) {
			Log.w(TAG, "getSIMInfo: " + e.getMessage());
			return "";
		}
	}

	public static boolean checkExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// 通过反射从 packageName.R 中取得资源编号，取不到时为0
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.e(TAG, "no resource " + type + "/" + name);
			return 0;
		}
	}

	private static TelephonyManager telephony(Context ctx) {
		return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
