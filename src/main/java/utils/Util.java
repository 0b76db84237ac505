/*
 * Holds one shared loading dialog that any screen may assign and any code may close.
 */
package utils;

import android.app.Dialog;

public class Util {

	/** 加载中的对话框（显示时才关闭） */
	public static Dialog dialog;

	public static void dismisDialog() {
		// If the dialog is null or already hidden, this call does nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
