/*
 * Shows a scrollable message with up to two buttons and dismisses itself after either button or a
 * release outside the white panel, calling the matching optional listener first. An empty label
 * hides its button. When both labels are present, the button with the longer label is stretched to
 * full width. The setters return the dialog, so they can be chained before show.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalvarix.android.dialog.OneTextDialog.CancelListener;
import com.dalvarix.android.dialog.OneTextDialog.OkListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class OneTextDialog extends Dialog {
    public String title;
    public String message;
    public String cancelText;
    public String okText;
    private OkListener okListener;
    private CancelListener cancelListener;
    private Context context;

    private TextView okButton;
    private TextView cancelButton;

    public interface OkListener {
        void onOk();
    }

    public interface CancelListener {
        void onCancel();
    }

    public OneTextDialog(Context context, String title, String message, String cancelText, String okText) {
        super(context, R.style.AlertDialogCustom);
        this.context = context;
        this.title = title;
        this.message = message;
        this.cancelText = cancelText;
        this.okText = okText;
    }

    /**
     * Used by the cancel button and by outside releases: it notifies first, then dismisses.
     */
    private void dismissAsCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        dismiss();
    }

    public OneTextDialog setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public OneTextDialog setOkListener(OkListener okListener) {
        this.okListener = okListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_dialog_one_text);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        ((TextView) findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) findViewById(R.id.message)).setVerticalScrollBarEnabled(true);
        ((TextView) findViewById(R.id.message)).setScrollbarFadingEnabled(false);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setText(cancelText);
        okButton = (TextView) findViewById(R.id.ok);
        okButton.setText(okText);


        // The button with the longer label takes the full width
        if (!cancelText.isEmpty() && !okText.isEmpty()) {
            if (cancelText.length() > okText.length()) {
                // Replaces the button's layout params with fresh MATCH_PARENT by WRAP_CONTENT
                // ones, then fixes its height from the error_dialog_button_height dimension.
                cancelButton.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                cancelButton.setHeight((int)getContext().getResources().getDimension(R.dimen.error_dialog_button_height));
            } else if (okText.length() > cancelText.length()) {
                okButton.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                okButton.setHeight((int)getContext().getResources().getDimension(R.dimen.error_dialog_button_height));
            }
        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed.
                if (okListener != null) {
                    okListener.onOk();
                }
                dismiss();
            }
        });

        // An empty cancel label hides the button and skips its click handler. An empty OK label
        // below hides the OK button, although its handler is already set.
        if (cancelText.isEmpty()) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAsCancel();
                }
            });
        }

        if (okText.isEmpty()) {
            okButton.setVisibility(View.GONE);
        }

        findViewById(R.id.white_panel).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fast));

        getWindow().getAttributes().windowAnimations = R.style.ShowDialogFastAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        // Only ACTION_UP outside the panel is taken as a cancel and consumed; other events keep
        // Dialog's default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.white_panel), (int) event.getX(), (int) event.getY())) {
            dismissAsCancel();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
}
