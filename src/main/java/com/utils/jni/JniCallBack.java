/*
 * Callback set that PlatformJniInterface.registCallBack hands to both the edit-text and web-view
 * managers.
 */
package com.utils.jni;

public interface JniCallBack {
    public void startGame();
    public void onWebCall(final int nEventType);//按钮回调
    public void OnjsCall(final int nType, final int nParam);
    public void onEditTextInputComlete(final Integer edit_tag);
}
