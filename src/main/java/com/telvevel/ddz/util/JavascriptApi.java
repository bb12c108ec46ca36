/*
 * Object with a toast method marked @JavascriptInterface, the marker that lets page script call a
 * method, showing a short Toast through the context stored at construction.
 */
package com.telvevel.ddz.util;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * 具体功能实现的类，给JS调用
 */
public class JavascriptApi {

    private Context ctx;

    public JavascriptApi(Context ctx) {
        this.ctx = ctx;

    }

    /**
     * 供 js 端调用，弹出 Toast
     */
    @JavascriptInterface
    public void toast(String toast) {
        Toast.makeText(this.ctx, toast, Toast.LENGTH_SHORT).show();
    }
}
