/*
 * Popup that refuses ordinary dismissal: while closeFlag is false and either no blocked attempt
 * has happened yet or backAble is false, dismiss only counts the attempt and shows a toast.
 * Otherwise it closes.
 */
package com.telvevel.ddz.launch;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.telvevel.ddz.util.JNIHelper;

public class YfPopupWindow extends PopupWindow 
{
	private Context ctx = null;
	private boolean closeFlag = false;
	private boolean backAble = false;
	private int clickCnt = 0;
	public YfPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
	}
	
	public void addClickCnt( )
	{
		clickCnt ++;
	}
	
	public int getClickCnt( )
	{
		return clickCnt;
	}
	
	public void setCloseFlag(boolean flag)
	{
		closeFlag = flag;
	}
	
	public void setContext(Context conctx)
	{
		ctx = conctx;
	}
	
	public void setBackAble(boolean b)
	{
		backAble = b;
	}
	
	@Override
	public void dismiss() 
	{
		// With backAble true the first dismiss is blocked and counted, and the second closes; with
		// backAble false it closes only after setCloseFlag(true).
		if(!closeFlag && (clickCnt <= 0 || !backAble))
		{
			addClickCnt( );
			

			Log.d("Window", "clickCnt:" + clickCnt +",bakcAble:" + backAble + ",closeFlag:" + closeFlag);
			
			// Toast needs ctx, so setContext must be called before a blocked dismiss.
			Toast.makeText(ctx, "亲，点击领取就可以获得奖励哦！", Toast.LENGTH_SHORT).show();

		}else
		{
			Log.d("Window", "22clickCnt:" + clickCnt +",bakcAble:" + backAble + ",closeFlag:" + closeFlag + ",adType:" + AdManager.adType);
			// The native callback fires for ad type 11 only while AdManager.adCloseCnt is below 1.
			if(AdManager.adType == 11 && AdManager.adCloseCnt < 1)
			{
				AdManager.adCloseCnt ++;
				JNIHelper.onAdCloseCallBack(AdManager.adType);
			}
			super.dismiss();
		}
	}
}
