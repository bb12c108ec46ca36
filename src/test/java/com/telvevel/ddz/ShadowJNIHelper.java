/*
 * Replaces the native JNIHelper methods under Robolectric, so the app runs without its native
 * library. Every replaced method records its name and arguments in one shared list, and
 * setUserInfo also keeps its full argument array. Tests call reset first, because the static state
 * outlives each test.
 */
package com.telvevel.ddz;

import com.telvevel.ddz.util.JNIHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native game, as far as a test reads it: each call that reaches it, written as "name(args)". */
@Implements(JNIHelper.class)
public class ShadowJNIHelper {
    /**
     * A copy-on-write list, so a call recorded from a worker thread cannot disturb a test that is
     * iterating over the list or removing from it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a value written on another thread is visible to the test thread.
     */
    public static volatile Object[] userInfo;

    private static void call(String name, Object... args) {
        String list = Arrays.toString(args);
        // Arrays.toString gives "[3, 7]" and the brackets are cut off. So call("OnjsCall", 3, 7)
        // records "OnjsCall(3, 7)", and a call with no arguments records "onActivityStart()".
        calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    public static void reset() {
        calls.clear();
        userInfo = null;
    }

    @Implementation protected static void onDumpEnergyChanged(int v) { call("onDumpEnergyChanged", v); }
    @Implementation protected static void onNetworkStateChanged(int v) { call("onNetworkStateChanged", v); }
    @Implementation protected static void onActivityStart() { call("onActivityStart"); }
    @Implementation protected static void onActivityStop() { call("onActivityStop"); }
    @Implementation protected static void ExitGame() { call("ExitGame"); }
    @Implementation protected static void startGame() { call("startGame"); }
    @Implementation protected static void OnjsCall(int type, int param) { call("OnjsCall", type, param); }
    @Implementation protected static void onWebCall(int id) { call("onWebCall", id); }
    @Implementation protected static void onAdCloseCallBack(int type) { call("onAdCloseCallBack", type); }
    @Implementation protected static void onLoginCallBack(boolean ok) { call("onLoginCallBack", ok); }
    @Implementation protected static void seIstVerifyLogin(boolean ok) { call("seIstVerifyLogin", ok); }

    @Implementation
    protected static boolean onEditTextInputComplete(int type) {
        call("onEditTextInputComplete", type);
        // Always reports the input as accepted.
        return true;
    }

    @Implementation
    protected static void setEntries(int type, String icon, String title, String content, boolean show, String link) {
        call("setEntries", type, icon, title, content, show, link);
    }

    @Implementation
    protected static void setUserInfo(long userId, String nickName, int headIndex, long curCoin, int vip, int level,
            int curExp, int title, boolean isBound, int netWork, int winNum, int dogfallNum, int loseNum,
            int lookCardNum, int cardType1, int cardType2, int cardType3, int cardType4, int cardType5,
            int cardType6, int reportStatus, boolean isNew, String phoneNo) {
        // The 23 arguments are kept in declaration order, so a test reads nickName at index 1 and
        // phoneNo at index 22.
        userInfo = new Object[]{userId, nickName, headIndex, curCoin, vip, level, curExp, title, isBound, netWork,
                winNum, dogfallNum, loseNum, lookCardNum, cardType1, cardType2, cardType3, cardType4, cardType5,
                cardType6, reportStatus, isNew, phoneNo};
        // Only the name goes into calls; the values are read from userInfo.
        call("setUserInfo");
    }
}
