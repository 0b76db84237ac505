/*
 * A chainable wrapper around the platform AlertDialog. The setters store a title, a cancel label,
 * whether a cancel button appears and two click callbacks. show() turns that stored state into
 * buttons just before the dialog appears, so the cancel and click settings must be made before
 * show() to take effect. The alert type and content setters return the dialog unchanged so that
 * chained calls still compile.
 */
package alterdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：标题、确定按钮和可选的取消按钮
 */
public class SweetAlertDialog extends AlertDialog {

	/**
	 * Receives the dialog itself, so a handler can work with the same instance that was clicked.
	 */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	/**
	 * Label for the negative button, read only when show() adds that button.
	 */
	private String cancelText = "取消";
	/**
	 * Defaults to false, so without showCancelButton(true) only the confirm button is added.
	 */
	private boolean showCancel;
	private OnSweetClickListener cancelClickListener;
	private OnSweetClickListener confirmClickListener;

	public SweetAlertDialog(Context context) {
		super(context);
	}

	/** 只有普通样式，类型不改变外观 */
	public SweetAlertDialog changeAlertType(int alertType) {
		return this;
	}

	public SweetAlertDialog setTitleText(String text) {
		setTitle(text);
		return this;
	}

	/** 对话框没有正文内容，无需显示或隐藏 */
	public SweetAlertDialog showContentText(boolean isShow) {
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		cancelText = text;
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean isShow) {
		showCancel = isShow;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmClickListener = listener;
		return this;
	}

	@Override
	public void show() {
		// 按钮点击后对话框自动关闭
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmClickListener != null) {
					confirmClickListener.onClick(SweetAlertDialog.this);
				}
			}
		});
		// The negative button is only set when showCancelButton(true) was called before show().
		if (showCancel) {
			setButton(BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (cancelClickListener != null) {
						cancelClickListener.onClick(SweetAlertDialog.this);
					}
				}
			});
		}
		super.show();
	}
}
