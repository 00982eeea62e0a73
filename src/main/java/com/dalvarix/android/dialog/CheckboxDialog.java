/*
 * Shows a titled message with cancel and OK buttons and a checkbox, and reports the checkbox state
 * to a CheckboxListener. The constructor stores the texts, and onCreate applies them and wires the
 * buttons. Cancel, OK and a release outside the white panel all report through the listener. The
 * dialog never dismisses itself on any of these paths, so the listener decides when to close it.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.dialog.CheckboxDialog.CheckboxListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class CheckboxDialog extends Dialog {
    /**
     * Optional; with none set, button presses and outside releases do nothing.
     */
    private CheckboxListener listener;
    /**
     * Assigned in onCreate; notifyCancel and the OK handler read it, so they rely on the dialog
     * having been created.
     */
    private CheckBox checkBox;
    public String title;
    public String message;
    public String cancelText;
    public String okText;
    private Context context;

    public interface CheckboxListener {
        void onCancel(boolean checked);
        void onConfirm(boolean checked);
    }

    public CheckboxDialog(Context context, String title, String message, String cancelText, String okText) {
        super(context, R.style.AlertDialogCustom);
        this.title = title;
        this.message = message;
        this.cancelText = cancelText;
        this.okText = okText;
        this.context = context;
    }

    /**
     * Passes the checkbox state to onCancel; the dialog is not dismissed here.
     */
    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel(checkBox.isChecked());
        }
    }

    public void setListener(CheckboxListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_dialog_text_checkbox);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        ((TextView) findViewById(R.id.cancel_button)).setText(cancelText);
        ((TextView) findViewById(R.id.ok)).setText(okText);

        checkBox = (CheckBox) findViewById(R.id.check_box_dont_show);
        // The application object must be a CameraManager or this cast throws. The checkbox icon is
        // looked up by name among the framework's own drawable resources, not the app's.
        checkBox.setButtonDrawable(((CameraManager)context.getApplicationContext()).getResources()
                .getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));
        checkBox.setTextAppearance(getContext(), R.style.lock_information_grey_font_message_small);
        checkBox.setTypeface(((CameraManager) context.getApplicationContext()).getRobotoRegular());
        checkBox.setText(R.string.new_app_message);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the choice; closing the dialog is left to the listener.
                if (listener != null) {
                    listener.onConfirm(checkBox.isChecked());
                }
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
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
        // Only the final ACTION_UP outside the panel counts as a cancel and is consumed. Down and
        // move events, and releases inside the panel, keep Dialog's default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.white_panel), (int) event.getX(), (int) event.getY())) {
            notifyCancel();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }

}
