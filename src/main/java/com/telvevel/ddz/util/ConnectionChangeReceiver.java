/*
 * Broadcast receiver that, on each broadcast, sorts connectivity into Wi-Fi, mobile or lost and
 * reports the matching code to native game code through JNIHelper.onNetworkStateChanged, keeping
 * the last code in curState.
 */
package com.telvevel.ddz.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 网络变化时的监听
 *
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * 网络状态
     */
    private final static int NETWORK_WIFI = 1;
    private final static int NETWORK_3G = 2;
    private final static int NETWORK_LOST = 3;
    /**
     * Only the starting value of curState; every path through onReceive overwrites it before
     * reporting, so -1 is never passed to native code.
     */
    private final static int NETWORK_INIT = -1;
    /**
     * Updated on every broadcast and handed to the game through JNIHelper.onNetworkStateChanged.
     */
    private byte curState = NETWORK_INIT;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("NetListener", "Call receive....");
        ConnectivityManager connectivityManager = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is tested first, so when Wi-Fi and mobile are both connected the code sent is 1
        // and the mobile network is never queried.
        if (wifiNetworkInfo != null && NetworkInfo.State.CONNECTED == wifiNetworkInfo.getState()) {
            curState = NETWORK_WIFI;
            JNIHelper.onNetworkStateChanged(curState);
            return;
        }
        // getNetworkInfo returns null for a network type the device lacks, which the null check
        // treats like a disconnected network.
        NetworkInfo mNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mNetworkInfo != null && NetworkInfo.State.CONNECTED == mNetworkInfo.getState()) {
            curState = NETWORK_3G;
            JNIHelper.onNetworkStateChanged(curState);
            return;
        }
        // Reached when neither network is CONNECTED, including states such as CONNECTING, so 3 is
        // sent.
        curState = NETWORK_LOST;
        JNIHelper.onNetworkStateChanged(curState);
    }
}
