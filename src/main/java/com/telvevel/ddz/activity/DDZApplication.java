/*
 * Application subclass whose only startup work is the base onCreate.
 */
package com.telvevel.ddz.activity;

import android.app.Application;

public class DDZApplication extends Application {
	
	public DDZApplication() {
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
	
}
