/*
 * Static facade that sends edit-box requests directly to an EditTextManager and posts web-view
 * requests as Handler messages, which WebViewManager runs later on the looper thread that first
 * called initWithParams. initWithParams must run first. Until then each edit method logs an error
 * and returns nothing or null, and each web method drops its request silently. The file also has
 * helpers that shorten display strings to a UTF-8 byte budget.
 */
package com.utils.jni;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.utils.jni.edittext.EditTextManager;
import com.utils.jni.webview.WebViewManager;

public class PlatformJniInterface {
	private static WebViewManager wvm;
	private static EditTextManager etm;
	private static Handler mHandler;
	/**
	 * Message codes read by the handler's switch; each public web method posts one of them.
	 */
	private static final int ACTION_SHOW_NORMAL_WEBVIEW = 0;
	private static final int ACTION_REMOVE_NORMAL_WEBVIEW = 1;
	private static final int ACTION_SHOW_FULL_WEBVIEW = 2;
	private static final int ACTION_REMOVE_FULL_WEBVIEW = 3;
	private static final int ACTION_PICK_IMAGE = 4;
    private static final int ACTION_START_GAME = 6;
    private static final int ACTION_JS_CALL = 7;
	private static final int ACTION_ON_WEB_CALL = 8;

    public static void initWithParams(Context mContext, int width, int height) {
        // Managers are built once, so a later call keeps the first context, width and height, yet
        // etm.init() still runs on every call.
        if(etm == null) { //防止重置
        	etm = new EditTextManager(mContext, width, height);
        }
        etm.init();
        
        if(wvm == null) { //防止重置
        	wvm = new WebViewManager(mContext, width, height);
        }
        // The no-argument Handler binds to the looper of the thread making this first call, and it
        // throws if that thread has no looper. All queued web work runs on that thread.
        if(mHandler == null){
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case ACTION_SHOW_FULL_WEBVIEW:{
						// showFullWebView never sets arg1, so it arrives as 0, and obj holds the
						// URL string.
						wvm.showFullWebView(msg.arg1, (String)msg.obj);
					}break;
					case ACTION_SHOW_NORMAL_WEBVIEW:{
						wvm.showNormalWebView(msg.arg1, (String)msg.obj);	
					}break;
					case ACTION_REMOVE_FULL_WEBVIEW:{
						wvm.removeFullWebView();
					}break;
					case ACTION_REMOVE_NORMAL_WEBVIEW:{
						wvm.removeNormalWebView();	
					}break;
					case ACTION_START_GAME:{
						wvm.startGame();
					}break;
					case ACTION_JS_CALL:{
						// arg1 and arg2 carry OnjsCall's two ints in order.
						wvm.OnjsCall(msg.arg1,msg.arg2);
					}break;
					// Web calls reach the game through WebViewManager.onWebCall.
					case ACTION_ON_WEB_CALL:{
						wvm.onWebCall(msg.arg1);
					}break;
					}
				}
			};
		}
    }
	
	/**
	 * Dereferences both managers without a null check, so it needs initWithParams to have run.
	 */
	public static void registCallBack(JniCallBack jniCallBack){
        etm.registCallBack(jniCallBack);
		wvm.registCallBack(jniCallBack);
	}
	
	/****** EDITTEXT 接口 ****/

	 /** 添加编辑框 **/
    public static void addEditText(int edit_type) {
    	// Every edit method repeats this guard, which covers only etm; it does not ensure the
    	// handler exists.
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifyShowEditText(edit_type);
    }
    
    /** 移除editText **/
    public static void removeEditText(int edit_type) {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifyRemoveEditText(edit_type);
    }
    
    /** 根据tag获取文本 * */
    public static String getTextContentByTag(int edit_type) {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		// Callers get null both before init and from whatever the manager returns.
    		return null;
    	}
    	return etm.getTextContentByTag(edit_type);
    }
    
    /**
     * Strings longer than 6 chars are cut to at most 12 UTF-8 bytes but never below 6 chars.
     * Sixteen ASCII letters become twelve, while eight 3-byte CJK chars stop at six chars (18
     * bytes) because the length floor is hit first.
     */
    public static String getContentByLength(String src) {
        if(src.length() > 6) {
            return idgui(src, 12, 6);
        }
        return src;
    }
    
    /**
     * Strings longer than 4 chars get "..." appended even when nothing was removed, so "abcde"
     * becomes "abcde...". Ten ASCII letters become "abcdefg..." (7-byte budget), and six CJK chars
     * become four chars plus "...".
     */
    public static String getContentWithSimple(String src) {
        if(src.length() > 4) {
            return idgui(src, 7, 4) + "...";
        } 
        return src;
    }
    
    /** 逐字截断，直到UTF-8字节数不超过num或长度不超过minLength **/
    public static String idgui(String s, int num, int minLength) {
		try {
			// Recurses once per removed char, and both limits are checked again each time. A null
			// s throws inside the try and is caught, so null is returned.
			if (s.getBytes("UTF-8").length > num&&s.length()>minLength) {
				s = s.substring(0, s.length() - 1);
				s = idgui(s, num , minLength);
			}
		} catch (Exception e) {
			Log.e("PlatformJni", e.toString());
		}
		return s;
	}
	
	/** 根据tag清除文本 * */
	public static void clearTextContentByTag(int edit_tag) {
		
		if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
		etm.notifyClearTextContent(edit_tag);
	}

	/** 请求焦点 * */
	public static void requestFocus(int edit_tag) {
		
		if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
		etm.notifyRequestFocus(edit_tag);
	}
    
    /** 移除所有的editText **/
    public static void removeAllEditText() {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifyRemoveAll();
    }

    /** 显示editText **/
    public static void setEditTextVisible(int edit_tag) {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifySetVisible(edit_tag);
    }
    
    /** 设置editText不显示 **/
    public static void setEditTextInvisible(int edit_tag) {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifySetInvisible(edit_tag);
    }
    
    /** 根据 tag设置文本显示 **/
    public static void setTextContentByTag(int edit_tag, String content) {
    	if(etm == null) {
    		Log.e("EditManager", "pls init EditTextManager first ...");
    		return;
    	}
    	etm.notifySetContentByTag(edit_tag,content);
    }
    
    /** 根据 tag设置提示文本显示 **/
    public static void setHintContentByTag(int edit_tag, String content) {
        if(etm == null) {
            Log.e("EditManager", "pls init EditTextManager first ...");
            return;
        }
        etm.notifySetHintContentByTag(edit_tag,content);
    }

    public static void setTextContentColorByTag(int type, int color1, int color2, int color3) {
        if(etm == null) {
            Log.e("EditManager", "pls init EditTextManager first ...");
            return;
        }
        etm.notifySetTextContentColorByTag(type,color1,color2,color3);
    }
    
    
	
	/****** WEBVIEW 接口 ****/
	
	/** 显示webView **/
	public static void showWebView(int type, String postURL) {
		// Web requests made before initWithParams are dropped without logging.
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.arg1 = type;
		msg.what = ACTION_SHOW_NORMAL_WEBVIEW;
		msg.obj = postURL;
		// sendMessage only queues the message, so this returns before the view changes. Messages
		// from this handler run in the order they were sent.
		mHandler.sendMessage(msg);
	}
	
	/** 移除webView**/
	public static void removeWebView() {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_REMOVE_NORMAL_WEBVIEW;
		mHandler.sendMessage(msg);
	}
	
	/** 显示全屏webView **/
	public static void showFullWebView(String postURL) {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_SHOW_FULL_WEBVIEW;
		msg.obj = postURL;
		mHandler.sendMessage(msg);
	}
	
	/** 移除全屏webView **/
	public static void removeFullWebView() {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_REMOVE_FULL_WEBVIEW;
		mHandler.sendMessage(msg);
	}
	// 开始游戏
	public static void startGame() {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_START_GAME;
		mHandler.sendMessage(msg);
	}

    /**
     * nParam goes to arg1 and nParam2 to arg2, matching the ACTION_JS_CALL case.
     */
    public static void OnjsCall(int nParam, int nParam2) {
        if(mHandler == null){
            return;
        }
        Message msg = new Message();
        msg.what = ACTION_JS_CALL;
        msg.arg1 = nParam;
        msg.arg2 = nParam2;
        mHandler.sendMessage(msg);
    }

	public static void onWebCall(int nEventType) {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_ON_WEB_CALL;
		msg.arg1 = nEventType;
		mHandler.sendMessage(msg);
	}
	
	public static void showPickImage() {
		if(mHandler == null){
			return;
		}
		Message msg = new Message();
		msg.what = ACTION_PICK_IMAGE;
		mHandler.sendMessage(msg);
	}

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
