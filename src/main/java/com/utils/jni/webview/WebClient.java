package com.utils.jni.webview;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page the overlay WebView opens inside that WebView.
 */
public class WebClient extends WebViewClient
{
	private Activity activity;

	public WebClient(Activity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Loading the URL here and returning true keeps it in this WebView instead of handing it
		// to a browser.
		view.loadUrl(url);
		return true;
	}
}
