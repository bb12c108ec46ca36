/*
 * Sizes and positions an embedded web view for a given screen size. Each method shifts the given
 * LinearLayout's padding to offset the view and returns LayoutParams for the view itself. Sizes
 * are proportions of a reference screen (480×320, 960×540, or 320×480 in the tiered methods),
 * computed in integer arithmetic that multiplies before dividing, so results truncate. Most
 * methods add to the existing padding, so calling one twice on the same layout shifts the view
 * twice.
 */
package com.utils.jni.webview;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WebViewLayoutParamsFactory 
{
	/**
	 * Type 1 selects the help layout and type 2 the feedback layout. Any other type returns null
	 * and leaves the padding unchanged.
	 */
	public static ViewGroup.LayoutParams getWebViewLayoutParams(int type, LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{		
		switch(type)
		{
			case 1:		//帮助类型webView
			{
				return getHelpWebViewLayoutParams(_layout,aScreenWidth,aScreenHeight);
			}
			case 2:		//意见反馈webView
			{
				return getFeedbackWebViewLayoutParams(_layout,aScreenWidth,aScreenHeight);
			}
			default:
			{
				return null;
			}
		}
	}
	
	public static ViewGroup.LayoutParams getHelpWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{	
		Log.i("WebViewLayoutparams","sreen height = " + aScreenHeight);
		
		// Example on 960×640: left padding grows by 960*50/480 = 100 and top by 640*50/320 = 100.
		// The view is then 960*420/480 = 840 wide and 640*245/320 = 490 tall.
		_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 50/480,
				_layout.getPaddingTop() + aScreenHeight * 50/320, 
				_layout.getPaddingRight(), 
				_layout.getPaddingBottom());	
		
		return new ViewGroup.LayoutParams(aScreenWidth * 420/480, aScreenHeight * 245/320);
	}
	
	//意见反馈
	public static ViewGroup.LayoutParams getFeedbackWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		// Example on 1920×1080: left grows by 416 and top by 140. The view is then 1920*544/960 =
		// 1088 by 1080*400/540 = 800.
		_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 208/960,
				_layout.getPaddingTop() + aScreenHeight * 70/540, 
				_layout.getPaddingRight(), 
				_layout.getPaddingBottom());	
		
		return new ViewGroup.LayoutParams(aScreenWidth * 544/960, aScreenHeight * 400/540);
	}
	
	//VIP
	public static ViewGroup.LayoutParams getVipWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		// Integer division, so a 720-wide screen gives 2 and a screen under 320 wide gives 0. In
		// every tier the right padding grows by twice this.
		int xRate = aScreenWidth/320;
		int yRate = aScreenHeight/480;

		ViewGroup.LayoutParams layout = null;

		// Three tiers by height. Below 500, fixed pixel values set left and top absolutely. From
		// 500 to 999, and from 1000 up, sizes scale from the 320×480 design, with 40 or 60 added
		// to the top and fixed margins taken off the height. Example at 720×800: left grows by 65,
		// top by 40+191 = 231, and the view is 589 by 540-130 = 410.
		if(aScreenHeight < 500)
		{
			_layout.setPadding(29, 115, _layout.getPaddingRight() + 2 * xRate, _layout.getPaddingBottom());
			layout = new ViewGroup.LayoutParams(262, 327);
		}
		else if(aScreenHeight < 1000)
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 40 + aScreenHeight * 115/480,
					_layout.getPaddingRight() + 2 * xRate,
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 262/320, aScreenHeight * 324/480 - 80 - 50);
		}
		else
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 60 + aScreenHeight * 115/480,
					_layout.getPaddingRight() + 2 * xRate,
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 264/320, aScreenHeight * 324/480 - 115 - 78);
		}

		return layout;
	}
	
	public static ViewGroup.LayoutParams getSystemWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		ViewGroup.LayoutParams layout = null;

		if(aScreenHeight < 500)
		{
			// Same tiers as the VIP method, but with a 75/480 top offset and no change to the
			// right padding. Example at 800×1200: top grows by 60+187 = 247, and the view is 657
			// by 810-115 = 695.
			_layout.setPadding(29, 75, _layout.getPaddingRight(), _layout.getPaddingBottom());
			layout = new ViewGroup.LayoutParams(262, 327);
		}
		else if(aScreenHeight < 1000)
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 40 + aScreenHeight * 75/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 261/320, aScreenHeight * 324/480 - 80);
		}
		else
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 60 + aScreenHeight * 75/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 263/320, aScreenHeight * 324/480 - 115);
		}

		return layout;
	}
	
	//活动说明
	public static ViewGroup.LayoutParams getActivityWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		ViewGroup.LayoutParams layout = null;

		if(aScreenHeight < 500)
		{
			// Same pattern again, with a 70/480 top offset and a taller 344/480 body.
			_layout.setPadding(29, 70, _layout.getPaddingRight(), _layout.getPaddingBottom());
			layout = new ViewGroup.LayoutParams(262, 347);
		}
		else if(aScreenHeight < 1000)
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 40 + aScreenHeight * 70/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 261/320, aScreenHeight * 344/480 - 80);
		}
		else
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 60 + aScreenHeight * 70/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 263/320, aScreenHeight * 344/480 - 115);
		}

		return layout;
	}
	
	//版本更新
	public static ViewGroup.LayoutParams getVersionAlertWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		ViewGroup.LayoutParams layout = null;

		if(aScreenHeight < 500)
		{
			// The small-screen top of 110 differs from the 105/480 used by the scaled tiers, so
			// this case is not the scaled formula evaluated at 480.
			_layout.setPadding(29, 110, _layout.getPaddingRight(), _layout.getPaddingBottom());
			layout = new ViewGroup.LayoutParams(262, 237);
		}
		else if(aScreenHeight < 1000)
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 40 + aScreenHeight * 105/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 261/320, aScreenHeight * 230/480 - 80);
		}
		else
		{
			_layout.setPadding(_layout.getPaddingLeft() + aScreenWidth * 29/320,
					_layout.getPaddingTop() + 60 + aScreenHeight * 105/480,
					_layout.getPaddingRight(),
					_layout.getPaddingBottom());

			layout = new ViewGroup.LayoutParams(aScreenWidth * 263/320, aScreenHeight * 230/480 - 115);
		}

		return layout;
	}
	
	//全尺寸界面
	public static ViewGroup.LayoutParams getFullPageWebViewLayoutParams(LinearLayout _layout,int aScreenWidth,int aScreenHeight)
	{
		// Each side is set to its current value, so the padding stays as it was, and the view
		// fills the given screen size.
		_layout.setPadding(_layout.getPaddingLeft(), 
				_layout.getPaddingTop(), 
				_layout.getPaddingRight(), 
				_layout.getPaddingBottom());	
		
		return new ViewGroup.LayoutParams(aScreenWidth, aScreenHeight);
	}
}
