/*
 * Application subclass whose startup only runs the base onCreate and logs a verbose tag message;
 * attachBaseContext passes the context through unchanged.
 */
package com.telvevel.ddz.mi;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class DDZApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("DDZApplication", "DDZApplication init SDK");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
