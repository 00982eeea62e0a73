/*
 * Dialog that shows a title, a subtitle and a confirm button with the texts given to the
 * constructor; pressing confirm calls the optional listener and then dismisses it.
 */
package com.dalvarix.android.addcamera;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prosegur.android.R;

public class HelpDialog extends Dialog {

	public interface ConfirmListener {
		public void onConfirm();
	}

	/**
	 * Read only in onCreate, so changes take effect if made before the dialog is first shown.
	 */
	public String title;
	public String subtitle ;
	public String confirmText;
	
	private ConfirmListener confirmListener;
	
	public HelpDialog(Context context, String title, String subtitle, String confirmText) {
		super(context, R.style.AlertDialogCustom);

		this.title = title;
		this.subtitle = subtitle;
		this.confirmText = confirmText;

	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public HelpDialog setConfirmListener(ConfirmListener l) {
		this.confirmListener = l;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_dialog);

		((TextView)findViewById(R.id.title)).setText(title);
		((TextView)findViewById(R.id.subtitle)).setText(subtitle); 
		((TextView)findViewById(R.id.confirm)).setText(confirmText);
	
		
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A missing listener is allowed; the dialog still closes.
				if(confirmListener != null)
					confirmListener.onConfirm();
				
				dismiss();
			}
		});
	}

	
}
