/* Stand-in for the Xiaomi game service's payment callback (the service can't be had here). */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
