/*
 * Shows a title and message with a single OK button; the layout's cancel button is hidden and the
 * separator shown. OK and a release outside the white panel both go through handleOk. handleOk
 * calls the DialogInterface click callback, dismisses, and only when notifyOnOk was set tells the
 * DismissListener.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.dialog.SimpleDialog.DismissListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class SimpleDialog extends Dialog {
    public interface DismissListener {
        void onOk();
    }

    public String title;
    public String message;
    private Context context;
    private DialogInterface.OnClickListener okClickListener = null;
    private DismissListener listener;
    /**
     * False unless set through the five-argument constructor; it gates the DismissListener call in
     * handleOk.
     */
    private boolean notifyOnOk;

    /**
     * Root layout found in onCreate; null before then.
     */
    protected RelativeLayout contentLayout;

    public SimpleDialog(Context context, String title, String message, DialogInterface.OnClickListener okClickListener) {
        super(context, R.style.AlertDialogCustom);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okClickListener = okClickListener;
        this.notifyOnOk = false;
    }

    public SimpleDialog(Context context, String title, String message, DialogInterface.OnClickListener okClickListener, boolean notifyOnOk) {
        super(context, R.style.AlertDialogCustom);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okClickListener = okClickListener;
        this.notifyOnOk = notifyOnOk;
    }

    /**
     * The order matters. The click callback receives this dialog and button index 0 before
     * dismiss, and the DismissListener hears onOk only after dismiss. Without notifyOnOk the
     * listener is never called, even if set.
     */
    private void handleOk() {
        if (this.okClickListener != null) {
            this.okClickListener.onClick(this, 0);
        }
        dismiss();

        if (this.notifyOnOk && this.listener != null) {
            this.listener.onOk();
        }
    }

    public SimpleDialog setListener(DismissListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Copies the current window attributes, widens both dimensions to MATCH_PARENT and writes them
     * back, so the other copied attributes are kept.
     */
    public void setFullScreen() {
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window dialogWindow = getWindow();
        wmlp.copyFrom(dialogWindow.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(wmlp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_dialog);
        contentLayout = (RelativeLayout) findViewById(R.id.full_dialog_layout);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOk();
            }
        });
        findViewById(R.id.cancel).setVisibility(View.GONE);
        findViewById(R.id.separator).setVisibility(View.VISIBLE);

        findViewById(R.id.white_panel).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fast));

        // Sets the window's animation style; the panel slide above is a separate view animation.
        getWindow().getAttributes().windowAnimations = R.style.ShowDialogFastAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.white_panel), (int) event.getX(), (int) event.getY())) {
            // A release outside the panel counts as OK, not as a cancel.
            handleOk();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
}
