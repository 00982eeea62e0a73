/*
 * Asks for one line of text. onCreate applies the title, message, hint, input type and typeface
 * given to the constructor, and OK hands the field's text to EditTextListener.onConfirm. Cancel
 * and a release outside the white panel go through cancelAndHide. showError displays the error
 * text, and a shared Handler hides it again after DELAY_MS, restarting the countdown on each call;
 * dismiss and cancel clear that Handler's pending work.
 */
package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvarix.android.dialog.EditTextDialog.EditTextListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class EditTextDialog extends Dialog {
    public interface EditTextListener {
        void onCancel();
        void onConfirm(String message);
    }

    /**
     * The error text stays visible for 2500 ms.
     */
    private static int DELAY_MS = 2500;
    private EditTextListener listener;
    private String title;
    private String message;
    private String hint;
    private int inputType;
    private Typeface typeface;
    private Context context;
    private String okText;
    private String errorText;
    private boolean secure;

    private EditText editText;
    private TextView errorMessage;
    /**
     * Created lazily on the first showError call, on the thread making that call.
     */
    private Handler handler;
    Runnable hideErrorTask = new Runnable() {
        @Override
        public void run() {
            if (errorMessage != null) {
                errorMessage.setVisibility(View.GONE);
            }
        }
    };

    /**
     * inputType is passed straight to EditText.setInputType, so it takes InputType flag values.
     */
    public EditTextDialog(Context context, String title, String message, String hint, int inputType, Typeface typeface, String okText, String errorText, boolean secure) {
        super(context, R.style.AlertDialogCustom);
        this.title = title;
        this.message = message;
        this.hint = hint;
        this.inputType = inputType;
        this.typeface = typeface;
        this.context = context;
        this.okText = okText;
        this.errorText = errorText;
        this.secure = secure;
    }

    /**
     * Any exception from the input method service is printed and swallowed.
     */
    private void hideKeyboard() {
        try {
            // turn off keyboard
            if (editText != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending hide tasks are cleared even with no listener, but the keyboard is only hidden and
     * onCancel only sent when a listener is set.
     */
    private void cancelAndHide() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (listener != null) {
            hideKeyboard();
            listener.onCancel();
        }
    }

    /**
     * Needs onCreate to have run, since errorMessage is null before then. Removing any queued hide
     * first keeps the text up until 2.5 s after the most recent call, not the first.
     */
    public void showError() {
        errorMessage.setVisibility(View.VISIBLE);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(hideErrorTask);
        handler.postDelayed(hideErrorTask, DELAY_MS);
    }

    public void setListener(EditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Before onCreate the field does not exist yet, and the text is dropped.
     */
    public void setInputText(String message) {
        if (editText != null) {
            editText.setText(message);
        }
    }

    /**
     * Dismissing also removes queued hide tasks, so none runs after the dialog has gone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_dialog_text_edittext);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setText(errorText);

        editText = (EditText) findViewById(R.id.editTextGenericDialog);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setTypeface(typeface);
        editText.setTextAppearance(context, R.style.lock_information_grey_font_message_medium);
        editText.setPadding(40,0,40,0);
        editText.setHintTextColor(context.getResources().getColor(R.color.light_grey));

        ((TextView) findViewById(R.id.ok)).setText(okText);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the press does nothing at all, not even hiding the keyboard. In
                // neither case does the dialog dismiss itself here.
                if (listener != null) {
                    hideKeyboard();
                    listener.onConfirm(editText.getText().toString());
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndHide();
            }
        });

        findViewById(R.id.white_panel).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fast));

        getWindow().getAttributes().windowAnimations = R.style.ShowDialogFastAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        // Only ACTION_UP outside the panel cancels and is consumed; other events keep Dialog's
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.white_panel), (int) event.getX(), (int) event.getY())) {
            cancelAndHide();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
}
