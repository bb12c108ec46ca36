/*
 * Contract for a platform SDK adapter that receives activity lifecycle steps, back presses,
 * activity results, pay setup and numeric SDK events. SDKInterfaceManager holds the registered
 * implementation.
 */
package com.telvevel.ddz.util;

import android.content.Context;
import android.content.Intent;

public interface SDKInterface {
    interface SdkEvent {
        int EVENT_LOAD_OPPO_GAME_CENTER = 1;
    }
    void initInterface(Context context);
    void onPause(Context context);
    void onStart(Context context);
    void onResume(Context context);
    void onDestroy(Context context);
    boolean onPressBack(Context context);
    void onSdkEvent(int eventType);
    void activityResultHandler(int requestCode, int resultCode, Intent data);
    void initPaySdk(Context context);
}
