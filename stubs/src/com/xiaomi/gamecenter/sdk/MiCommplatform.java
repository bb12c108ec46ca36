/*
 * Stand-in for the Xiaomi game service (sign-in, payment, exit dialog), which can't be had here.
 * Sign-in answers on the main thread with code 0 and a stand-in account; payment always answers
 * unpaid; the exit dialog answers that the player confirmed the exit.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    public static final int LOGIN_SUCCESS = 0;
    public static final int PAY_UNPAID = -1;
    public static final int EXIT_CONFIRMED = 10001;

    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform instance = new MiCommplatform();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void onUserAgreed(Context context) {
        Log.i(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin");
        final MiAccountInfo account = new MiAccountInfo("10000", UUID.randomUUID().toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(LOGIN_SUCCESS, account);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(PAY_UNPAID);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        Log.i(TAG, "miAppExit");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(EXIT_CONFIRMED);
            }
        });
    }
}
