/*
 * Shows one URL full-screen in a separate activity. onCreate builds a fullscreen LinearLayout
 * holding a JavaScript-enabled WebView, registers JavascriptApi as clientApi, attaches
 * FullWebClient and loads the URL taken from the "URL" intent extra. The static _instance points
 * at the live activity, so WebViewManager.removeFullWebView can finish it. onDestroy clears that
 * pointer and destroys the WebView.
 */
package com.utils.jni.webview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebViewActivity extends Activity
{
	private WebView webView;
	/**
	 * Set in onCreate and cleared in onDestroy only if it still refers to this activity, so an
	 * older instance's teardown cannot clear a newer one.
	 */
	public static WebViewActivity _instance;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{  
		 super.onCreate(savedInstanceState);
		 _instance = this;

		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		 LinearLayout layoutContainer = new LinearLayout(this);
		 layoutContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		 setContentView(layoutContainer);
				 
		 webView = new WebView(WebViewActivity.this);
		 webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		 webView.getSettings().setBuiltInZoomControls(false);
		 webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		 webView.getSettings().setJavaScriptEnabled(true);
		 webView.getSettings().setDefaultTextEncodingName("utf-8");
		 webView.setVerticalScrollBarEnabled(false);
		 webView.setHorizontalScrollBarEnabled(false);
		 webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		 webView.addJavascriptInterface(new JavascriptApi(this), "clientApi");
		 layoutContainer.addView(webView);

		 Bundle extras = getIntent().getExtras();
		 // Requires extras carrying a "URL" string, which WebViewManager.showFullWebView supplies.
		 final String loadUrl = extras.getString("URL");
		 FullWebClient webClient = new FullWebClient(this);
		 webView.setWebViewClient(webClient);
		 
		 runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					webView.loadUrl(loadUrl);
				}
			});
	}

	@Override
	protected void onDestroy()
	{
		if (_instance == this)
			_instance = null;
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the page by finishing the activity instead of navigating back in the WebView
		// history.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Log.i("Webview Activity","key back ....");
			finish();
	        return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@JavascriptInterface
	public void closeFullWebView()
	{
		// The cleanup is queued to the UI thread, while finish below runs at once on the calling
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				webView.stopLoading();
				webView.clearFormData();
				webView.clearHistory();
				webView.clearCache(true);
			}
		});
		this.finish();
	}

	public void reloadWebView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.reload();
			}
		});
	}
}
