/*
 * A chrome client that keeps its activity and a shared static upload-callback slot, adding no
 * behaviour of its own.
 */
package com.utils.jni.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class WebChrome extends WebChromeClient 
{
	private Activity activity;
	public static ValueCallback<Uri> mUploadMessage;

	public WebChrome(Activity activity)
	{
		super();
		this.activity = activity;
	}
}
