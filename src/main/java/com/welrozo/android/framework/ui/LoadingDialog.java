/*
 * Shows a titled message in a SimpleDialog, with one dialog shared by every instance through a
 * static field. show dismisses whichever dialog is currently showing before creating a new one, so
 * at most one is visible. isShowing reports on that shared dialog, which may have been opened by
 * another instance.
 */
package com.welrozo.android.framework.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.dialog.SimpleDialog;

public class LoadingDialog {

	public String title, message;
	public boolean cancelable;
	/**
	 * Static, so it outlives the instance that created it.
	 */
	public static SimpleDialog dialog = null;
	private DismissCallback callback;

	public interface DismissCallback {
		public void onDismiss();
	}

	public LoadingDialog(String title, String message){
		this.title = title;
		this.message = message;
		this.cancelable = false;
	}

	public LoadingDialog(String title, String message, boolean cancellable){

		this.title = title;
		this.message = message;
		this.cancelable = cancellable;
	}

	public LoadingDialog setDismissCallback(DismissCallback callback) {
		this.callback = callback;
		return this;
	}

	public void show(Context context) {
		show(context, null);
	}

	public void show(Context context, DialogInterface.OnClickListener listener){

		try{

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Only the cancelable variant registers a DismissListener, so the callback runs only
			// for cancelable dialogs, when onOk fires.
			if (cancelable) {

				dialog = new SimpleDialog(context, title, message, listener, true);
				dialog.setListener(new SimpleDialog.DismissListener() {
					@Override
					public void onOk() {
						if (callback != null) {
							callback.onDismiss();
						}
					}
				});

			} else {
				dialog = new SimpleDialog(context, title, message, listener);
			}
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Full screen is applied after show() on tablets.
			if (CameraManager.isTablet()) {
				dialog.setFullScreen();
			}
		}
		catch(Exception e){
			// Failures are only printed and leave the static dialog as it was assigned.
			e.printStackTrace();
		}
	}

	public boolean isShowing(){
		if (dialog != null){
			return dialog.isShowing();
		}

		return false;
	}
}
