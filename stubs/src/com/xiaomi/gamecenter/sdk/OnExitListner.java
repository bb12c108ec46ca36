/* Stand-in for the Xiaomi game service's exit-dialog callback (the service can't be had here). */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
