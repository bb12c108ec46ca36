/* Stand-in for the Xiaomi ad SDK's error report (the ad service can't be had here). */
package com.xiaomi.ad.mediation;

public class MMAdError {
    public String errorMessage;

    public MMAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
