/*
 * Declares static native entry points through which Java code pushes events, user data and
 * lifecycle signals into the game's native side. None has a Java body, so each call needs the
 * native library loaded and the method bound first; otherwise the JVM throws UnsatisfiedLinkError.
 * ConnectionChangeReceiver sends network codes here, and other callers are not shown.
 */
package com.telvevel.ddz.util;

public class JNIHelper {
    /**
     * JNI binds each method by its exact name and signature, so renaming one, including odd
     * casings such as OnjsCall or seIstVerifyLogin, changes the native symbol it needs.
     */
    public static native void onWebCall(int nEventType);
    public static native void OnjsCall(int nType, int nParam);
    public static native void onAdCallBack(int resCode);
    public static native void onAdCloseCallBack(int resCode);
    public static native void onDumpEnergyChanged(int dumpEnergy);
    // 网络状态改变
    public static native void onNetworkStateChanged(int status);
    public static native void onShowToate(int gameID);
    public static native void OnInsertBg(int type,int gameID);
    public static native void onActivityStart();
    public static native void onActivityStop();
    public static native void startGame();
    public static native void ExitGame();
    public static native boolean onEditTextInputComplete(int nText);

    public static native void showNotice(String content);
    public static native void setEntries(int type,String icon,String title,String content,boolean show,String link);
    public static native void setWaitOpenedViewID(int id);
    public static native void onLoginCallBack(boolean needRegister);
    /**
     * Arguments are matched by position against the native signature, so adding, removing,
     * reordering or retyping any of these twenty-three parameters needs the same change on the
     * native side.
     */
    public static native void setUserInfo(long userId,     // 用户ID
                                          String nickName, // 昵称
                                          int headIndex,   // 头像标记
                                          long curCoin,    // 当前游戏币
                                          int vip,         // vip等级
                                          int level,       // 当前等级
                                          int curExp,      // 当前经验
                                          int title,       // 当前称号
                                          boolean isBound, // 是否已经绑定
                                          int netWork,     // 联网成功场数
                                          int winNum,      // 胜利局数
                                          int dogfallNum,  // 打平局数
                                          int loseNum,     // 失败局数
                                          int lookCardNum, // 看牌局数
                                          int cardType1,   // 豹子数量
                                          int cardType2,   // 同花顺数量
                                          int cardType3,   // 同花数量
                                          int cardType4,   // 顺子数量
                                          int cardType5,   // 对子数量
                                          int cardType6,   // 牛/简单牌数量
                                          int reportStatus, // 今天是否已经举报, 0可举报, 1已举报
                                          boolean is_new,  // 是否新手
                                          String PhoneNo   // 手机号码
    );

    public static native void seIstVerifyLogin(boolean isLogin);
    public static native void onAutoLoginCancel();

}
