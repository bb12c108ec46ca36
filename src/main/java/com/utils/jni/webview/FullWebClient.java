package com.utils.jni.webview;

import android.app.Activity;

/**
 * The client of WebViewActivity's full-screen WebView; like WebClient it keeps navigation inside.
 */
public class FullWebClient extends WebClient
{
	/**
	 * Behaves exactly as WebClient; the activity goes to the same constructor.
	 */
	public FullWebClient(Activity activity)
	{
		super(activity);
	}
}
