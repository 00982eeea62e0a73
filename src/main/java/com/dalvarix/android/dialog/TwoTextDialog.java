/*
 * Shows a title, message and sub-message with OK and cancel buttons and forwards the choice to an
 * optional TwoButtonListener. Only the OK label is configurable; the cancel label comes from the
 * layout. Neither button nor an outside release dismisses the dialog, so closing it is up to the
 * listener.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalvarix.android.dialog.TwoTextDialog.TwoButtonListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class TwoTextDialog extends Dialog {
    /**
     * These public fields are read once in onCreate, so changes made after the dialog is created
     * are not shown.
     */
    public String title;
    public String message;
    public String submessage;
    public String okText;
    private Context context;
    /**
     * Optional; with none set, presses and outside releases have no effect.
     */
    private TwoButtonListener listener;

    public interface TwoButtonListener {
        void onOk();
        void onCancel();
    }

    public TwoTextDialog(Context context, String title, String message, String submessage, String okText) {
        super(context, R.style.AlertDialogCustom);

        this.title = title;
        this.message = message;
        this.submessage = submessage;
        this.okText = okText;
        this.context = context;
    }

    /**
     * Used by both the cancel button and outside releases.
     */
    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setListener(TwoButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_dialog_two_texts);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        ((TextView) findViewById(R.id.submessage)).setText(submessage);

        ((TextView) findViewById(R.id.ok)).setText(okText);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the choice; the dialog stays open.
                if (listener != null) listener.onOk();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        findViewById(R.id.white_panel).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fast));

        getWindow().getAttributes().windowAnimations = R.style.ShowDialogFastAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        // Only ACTION_UP outside the white panel counts as a cancel and is consumed; other events
        // keep Dialog's default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.white_panel), (int) event.getX(), (int) event.getY())) {
            notifyCancel();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
}
