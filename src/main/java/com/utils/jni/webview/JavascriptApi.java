/*
 * Exposes the methods that page JavaScript can call on the bridge object (registered as clientApi
 * by WebViewActivity and WebViewManager). Each call logs and forwards to a static
 * PlatformJniInterface method, while OnjsCall and onWebCall first close the full web view.
 */
package com.utils.jni.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.utils.jni.PlatformJniInterface;

public class JavascriptApi
{
	private Context ctx;
	
	public JavascriptApi(Context ctx)
	{
		this.ctx = ctx;
	}
	
	@JavascriptInterface   
	public void toast(String toast)
	{
		Toast.makeText(this.ctx, toast, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void showFullWebView(String url)
	{
		Log.i("JavascriptApi","show full webview");
		PlatformJniInterface.showFullWebView(url);
	}
	
	@JavascriptInterface
	public void closeFullWebView()
	{
		Log.i("JavascriptApi","close full webview");
		PlatformJniInterface.removeFullWebView();
	}
	
	@JavascriptInterface
	public void startGame()
	{
		Log.i("JavascriptApi","startGame");
		PlatformJniInterface.startGame();
	}
	
	@JavascriptInterface
	public void OnjsCall(int nType, int nParam)
	{
		// Closes the full web view before forwarding, so the page is dismissed before the native
		// side handles the event.
		closeFullWebView();
		Log.i("JavascriptApi","buyGoods");
		PlatformJniInterface.OnjsCall(nType, nParam);
	}
	
	@JavascriptInterface
	public void onWebCall(int eventId)
	{
		closeFullWebView();
		Log.i("JavascriptApi","onWebCall");
		PlatformJniInterface.onWebCall(eventId);
	}
}
