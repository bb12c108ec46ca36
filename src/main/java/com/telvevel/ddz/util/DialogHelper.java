/*
 * Shows a two-button confirm AlertDialog at once. The int overload turns each string resource into
 * text with the context's getText and passes the results to the CharSequence overload, which
 * builds and shows the dialog.
 */
package com.telvevel.ddz.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
	// 确认对话框：确定与取消两个按钮
	public static void Confirm(Context ctx, CharSequence title, CharSequence msg, CharSequence okText,
			DialogInterface.OnClickListener okListener, CharSequence cancelText, boolean cancelable,
			DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.setCancelable(cancelable)
				.show();
	}

	public static void Confirm(Context ctx, int title, int msg, int okText,
			DialogInterface.OnClickListener okListener, int cancelText, boolean cancelable,
			DialogInterface.OnClickListener cancelListener) {
		// Each int must be a valid string resource id, because getText throws
		// Resources.NotFoundException for an unknown one before any dialog is built.
		Confirm(ctx, ctx.getText(title), ctx.getText(msg), ctx.getText(okText), okListener,
				ctx.getText(cancelText), cancelable, cancelListener);
	}
}
