/*
 * Runs a two-step confirmation: a warning block with its own OK and cancel, then a credential
 * block with a text field, both from one layout. Warning OK slides the two blocks sideways to
 * bring the credential step forward and swaps which button pair is enabled; credential cancel
 * slides them back. The entered text goes to CredentialsListener.onConfirm, and the caller can
 * answer with showError, which shows a message that a shared Handler hides after DELAY_MS. Warning
 * cancel and a release outside both blocks call onCancel; the dialog itself does not dismiss on
 * these paths.
 */
package com.dalvarix.android.dialog;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.dialog.CredentialsDialog.CredentialsListener;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

public class CredentialsDialog extends Dialog {
    /**
     * The error message stays visible for 2500 ms after the latest showError call.
     */
    private static int DELAY_MS = 2500;
    public interface CredentialsListener {
        void onCancel();

        void onConfirm(String message);
    }

    /**
     * Block widths in pixels. Both stay 0 until measureBlocks reports the first layout pass, and
     * until then every slide has a target of 0, so nothing moves.
     */
    private int credentialWidth = 0;
    private int warningWidth = 0;
    /**
     * Length of every slide animation in milliseconds.
     */
    private int animDuration = 300;
    private CredentialsListener listener;
    private String title;
    private String message;
    private String intervalMessage;
    private String submessage;
    private String extraText;
    private String errorText;
    private Context context;

    private TextView warningOkButton;
    private TextView warningCancelButton;
    private TextView okCredentialsButton;
    private TextView cancelCredentialsButton;
    private RelativeLayout warningBlock;
    private RelativeLayout credentialBlock;
    private EditText editText;
    private TextView errorMessage;
    /**
     * Created lazily by showError on the thread that calls it; null until the first error.
     */
    private Handler handler;
    /**
     * Hides the error text; the null check covers a run before onCreate has found the view.
     */
    Runnable hideErrorTask = new Runnable() {
        @Override
        public void run() {
            if (errorMessage != null) {
                errorMessage.setVisibility(View.GONE);
            }
        }
    };

    public CredentialsDialog(Context context, String title, String message, String intervalMessage,
                             String submessage, String extraText, String errorText) {
        super(context, R.style.AlertDialogCustom);
        this.context = context;
        this.title = title;
        this.message = message;
        this.intervalMessage = intervalMessage;
        this.submessage = submessage;
        this.extraText = extraText;
        this.errorText = errorText;
    }

    /**
     * The target is half the credential width plus how much wider the warning block is. Example:
     * credentialWidth 400 and warningWidth 600 give 400/2 + (600 - 400) = 400 px. Integer division
     * drops the half pixel for odd widths.
     */
    private void moveCredentialsAside(View credentialBlock) {
        ObjectAnimator mover = ObjectAnimator.ofFloat(credentialBlock,
                "translationX", credentialWidth/2 + (warningWidth - credentialWidth));
        mover.setDuration(animDuration);
        mover.setInterpolator(new AccelerateDecelerateInterpolator());
        mover.start();
    }

    /**
     * Widths are zero until the views are laid out, so this waits for the first global layout and
     * reads both widths by id. It then unregisters itself so later layouts do not overwrite them.
     */
    private void measureBlocks() {
        credentialBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        credentialWidth = findViewById(R.id.credential_block).getWidth();
                        warningWidth = findViewById(R.id.warning_block).getWidth();
                        ViewTreeObserver obs = credentialBlock.getViewTreeObserver();
                        // removeOnGlobalLayoutListener exists from API 16, and older releases only
                        // have removeGlobalOnLayoutListener, hence the version check and the
                        // NewApi lint suppression.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Animates back to translation 0, the position given by the layout file.
     */
    private void resetCredentialsPosition(View credentialBlock) {
        ObjectAnimator mover = ObjectAnimator.ofFloat(credentialBlock, "translationX", 0);
        mover.setDuration(animDuration);
        mover.setInterpolator(new AccelerateDecelerateInterpolator());
        mover.start();
    }

    /**
     * Any failure while hiding the keyboard is printed and ignored, so the cancel handler carries
     * on with its remaining steps.
     */
    private void hideKeyboard() {
        try {
            if (editText != null) {
                // Turn off keyboard
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveWarningAside(View warningBlock) {
        // Moves the warning block left by half the credential width, e.g. -200 px for a 400 px
        // credential block.
        ObjectAnimator mover = ObjectAnimator.ofFloat(warningBlock, "translationX", -credentialWidth/2);
        mover.setDuration(animDuration);
        mover.setInterpolator(new AccelerateDecelerateInterpolator());
        mover.start();
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void resetWarningPosition(View warning) {
        ObjectAnimator mover = ObjectAnimator.ofFloat(warning, "translationX", 0);
        mover.setDuration(animDuration);
        mover.setInterpolator(new AccelerateDecelerateInterpolator());
        mover.start();
    }

    /**
     * Requires onCreate to have run, since errorMessage is found there. Removing the pending hide
     * first restarts the countdown, so two calls 1 s apart keep the text up until 2.5 s after the
     * second.
     */
    public void showError() {
        errorMessage.setVisibility(View.VISIBLE);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(hideErrorTask);
        handler.postDelayed(hideErrorTask, DELAY_MS);
    }

    public void setListener(CredentialsListener listener) {
        this.listener = listener;
    }

    /**
     * Drops every pending hide task so none runs after the dialog is gone.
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
        setContentView(R.layout.lock_unlock_credentials_dialog_tablet);

        warningBlock = (RelativeLayout) findViewById(R.id.warning_block);
        credentialBlock = (RelativeLayout) findViewById(R.id.credential_block);
        // This only registers the layout listener; the widths arrive after onCreate returns.
        measureBlocks();
        ((TextView) findViewById(R.id.title_warning)).setText(title);
        ((TextView) findViewById(R.id.message_warning)).setText(message);
        ((TextView) findViewById(R.id.interval_message)).setText(intervalMessage);
        ((TextView) findViewById(R.id.submessage)).setText(submessage);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setText(errorText);

        warningOkButton = (TextView) findViewById(R.id.warning_ok);
        warningCancelButton = (TextView) findViewById(R.id.warning_cancel);
        okCredentialsButton = (TextView) findViewById(R.id.ok_credentials);
        cancelCredentialsButton = (TextView) findViewById(R.id.cancel_credentials);

        editText = (EditText) findViewById(R.id.editTextGenericDialog);
        editText.setPadding(20,0,20,0);
        editText.setHintTextColor(context.getResources().getColor(R.color.light_grey));

        // The credential buttons start disabled so only the warning pair responds. The two step
        // handlers below keep exactly one pair enabled at a time.
        okCredentialsButton.setEnabled(false);
        cancelCredentialsButton.setEnabled(false);

        warningOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCredentialsAside(credentialBlock);
                moveWarningAside(warningBlock);
                okCredentialsButton.setEnabled(true);
                cancelCredentialsButton.setEnabled(true);
                warningOkButton.setEnabled(false);
                warningCancelButton.setEnabled(false);
            }
        });

        warningCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        okCredentialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is passed on unchecked and the dialog stays up; the caller can
                // answer a rejected value with showError.
                if (listener != null) {
                    listener.onConfirm(editText.getText().toString());
                }
            }
        });

        cancelCredentialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending hide and hides the error at once, so an error from an earlier
                // attempt is not showing when the credential step is entered again.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                errorMessage.setVisibility(View.GONE);
                hideKeyboard();
                resetCredentialsPosition(credentialBlock);
                resetWarningPosition(warningBlock);
                okCredentialsButton.setEnabled(false);
                cancelCredentialsButton.setEnabled(false);
                warningOkButton.setEnabled(true);
                warningCancelButton.setEnabled(true);
            }
        });

        getWindow().getAttributes().windowAnimations = R.style.ShowDialogFastAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        // A release counts as a cancel only when it lies outside both blocks. Any other event
        // keeps Dialog's default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && !ResourceUtils.isPointInView(findViewById(R.id.warning_block), (int) event.getX(), (int) event.getY())
                && !ResourceUtils.isPointInView(findViewById(R.id.credential_block), (int) event.getX(), (int) event.getY())) {
            notifyCancel();
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
}
