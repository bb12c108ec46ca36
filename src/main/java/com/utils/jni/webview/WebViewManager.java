/*
 * Manages web views shown over a host activity. showNormalWebView embeds a view inside a padded
 * LinearLayout added over the activity content, and removeNormalWebView tears it down.
 * showFullWebView and removeFullWebView start and finish WebViewActivity. startGame, OnjsCall and
 * onWebCall relay to the registered JniCallBack, so registCallBack must run before them. The
 * constructor casts its context to Activity.
 */
package com.utils.jni.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.utils.jni.JniCallBack;

public class WebViewManager 
{
	private Activity mActivity;
	private JniCallBack mCallBack;
	
	private	 int mScreenWidth;
	private  int mScreenHeight;
	
	private LinearLayout layout = null;
	private WebView view = null;
	
	private LinearLayout bannerLayout = null;
	private WebView bannerView = null;
	
	/**
	 * 网页最大加载时间
	 */
	private static final int MAX_WEB_LOAD_MILLIS = 20000;
	
	/**
	 * 网页加载结果
	 */
	private static final  String FAIL_LOAD_HTML = "<html><body><b>加载失败。</b></body></html>";
	private static final  String FAIL_LOAD_TIP = "加载失败。";
	
	public WebViewManager(Context aContex,int  aScreenWidth,int  aScreenHeight)
	{	
		mScreenWidth = aScreenWidth;
		mScreenHeight = aScreenHeight;

		mActivity = (Activity)aContex;
	}
	
	public void registCallBack(JniCallBack aCallBack)
	{
		mCallBack = aCallBack;
	}
	
	public void showNormalWebView(int type, String pageUrl)
	{
		// A new view is built when none is embedded or the URL is null. Otherwise the existing
		// view simply loads the new URL.
		if(layout == null || pageUrl == null)
		{
			Log.v("versor", "load file " + pageUrl);
			view = new WebView(mActivity);
			
			view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			view.setBackgroundColor(0);
			view.getSettings().setDefaultTextEncodingName("utf-8");
			view.getSettings().setJavaScriptEnabled(true);
			view.addJavascriptInterface(new JavascriptApi(mActivity), "clientApi");
			view.setVerticalScrollBarEnabled(false);
			view.setHorizontalScrollBarEnabled(false);
			
			WebClient webClient = new WebClient(mActivity);
			view.setWebViewClient(webClient);
			view.setWebChromeClient(new WebChrome(mActivity));
			view.loadUrl(pageUrl);
			
			layout = new LinearLayout(mActivity);
			layout.setOrientation(LinearLayout.VERTICAL);	
			
			// The handler posts to the creating thread's looper. After MAX_WEB_LOAD_MILLIS, if
			// progress is still below 100, it stops loading, shows a toast and loads the fixed
			// failure page. A null view means the page was removed first.
			Handler  handler = new Handler(){
				public void handleMessage(android.os.Message msg)
				{
					if(view == null)
					{
						return ;
					}
					Log.i("stopLoading", "" + view.getProgress() );
					if(view.getProgress() < 100)
					{
						view.stopLoading();
						Toast.makeText(mActivity, FAIL_LOAD_TIP, Toast.LENGTH_SHORT).show();
						view.loadData(FAIL_LOAD_HTML, "text/html; charset=UTF-8", null);
					}
				};
			};
			
			//超过一定时间时间加载还没完成，则停止并显示错误网页
			handler.sendMessageDelayed(new Message(), MAX_WEB_LOAD_MILLIS);
			
	        // The factory sets the layout's padding before the layout is added, and the returned
	        // params size the view inside it.
	        ViewGroup.LayoutParams layoutParams = WebViewLayoutParamsFactory.getWebViewLayoutParams(type,layout,mScreenWidth,mScreenHeight);
			mActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(view, layoutParams);
		}
		else
		{
			Log.v("verber", "load " + pageUrl);
			view.loadUrl(pageUrl);
		}		
	}
	
	public void showFullWebView(int type,String pageUrl)
	{
		// Passes the URL under the "URL" key that WebViewActivity reads in onCreate.
		Intent intent =new Intent (mActivity,WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("URL",pageUrl);
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	}
	
	public void removeNormalWebView()
	{
		if(layout != null)
		{
			// The layout is detached from its parent before the view is destroyed, and both fields
			// are nulled so the next show builds everything afresh.
			view.stopLoading();
			view.removeAllViews();
			layout.removeAllViews();
			((ViewGroup) layout.getParent()).removeView(layout);
			view.destroy();
			view = null;
			layout = null;
		}
	}
	
	public void removeFullWebView()
	{
		// Finishes the full-screen page only while one is live, since WebViewActivity clears
		// _instance in onDestroy.
		if(WebViewActivity._instance != null)
			WebViewActivity._instance.finish();
	}
	
	public void startGame()
	{
		mCallBack.startGame();
	}
	
	public void OnjsCall(int nType, int nParam)
	{
		mCallBack.OnjsCall(nType, nParam);
	}

	public void onWebCall(int eventID){
		mCallBack.onWebCall(eventID);
	}
}
