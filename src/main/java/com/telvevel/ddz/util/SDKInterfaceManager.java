/*
 * Static holder for one SDKInterface: the first non-null implementation passed stays until destory
 * clears it, while isSetup turns true on every registration call, including ignored ones.
 */
package com.telvevel.ddz.util;

public class SDKInterfaceManager {

    private static SDKInterface sdkInterfaceImpl;
    private static Boolean isSetup = false;

    public static void setInterfaceImpl(SDKInterface impl) {
        if(sdkInterfaceImpl == null) {
            sdkInterfaceImpl = impl;
        }
        isSetup = true;
    }

    public static SDKInterface getInterfaceImpl() {
        return sdkInterfaceImpl;
    }

    public static void destory(){
        sdkInterfaceImpl = null;
        isSetup = false;
    }

    public static Boolean getSetup(){
        return isSetup;
    }
}
