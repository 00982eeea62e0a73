/*
 * Runs the forgot-password screen, where an email address is checked on the device and, if it
 * passes, sent to the server's reset-password call. A tap on the send row runs resetPassword,
 * which validates the field and then starts a ServerCallTask. The task's two callbacks report the
 * outcome with a LoadingDialog built on the context saved in onCreateView. Touches on the scroll
 * view go to a gesture detector. A second button asks the hosting LoginActivity to open ticket
 * creation, and branded builds hide the forgot-username widgets.
 */
package com.dalvarix.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.ui.GestureListener;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;

public class ForgotPasswordFragment extends CameraFragment {

    private EditText emailField;
    private TableRow sendButton;
    private Context context;
    /**
     * Built in onCreateView and fed every touch on the scroll view; stays null until the view
     * exists.
     */
    private GestureDetector gestureDetector = null;


    public static Fragment newInstance() {
        return new ForgotPasswordFragment();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
    }

    /**
     * Validates the field, then sends it; context must already be set by onCreateView because
     * every dialog here is shown on it.
     */
    private void resetPassword () {
        boolean isCorrect = true;

        // The length test catches an empty field before the pattern runs, and either failure shows
        // the bad-email dialog and skips the request.
        if ((emailField.length() == 0)
                || (!ForgotPasswordFragment.isValidEmail(emailField.getText()))) {
            isCorrect = false;
            new LoadingDialog(getString(R.string.Error), getString(R.string.bad_email_forgot_password)).show(context);
        }
        if (isCorrect) {

            HashMap<String, String> params = new HashMap<String, String>();
            // The raw field text is sent as is, with no trimming, under the key "email".
            params.put("email", emailField.getText().toString());

            // The outcome reaches the user only through the two callbacks below, and each of them
            // opens its own LoadingDialog.
            new ServerCallTask(context, "api/user/", "resetPassword", params,
                    getResources().getString(R.string.Loading_SendResetPasswordMail))
                    .setSuppressDialogs(true)
                    .setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response, ResponseStatus status) {
                            new LoadingDialog(getString(R.string.success), getString(R.string.ok_message_forgot_password)).show(context);
                        }
                    })
                    .setErrorHandler(new ServerCallTask.ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus status) {
                            // Status code 454 gets its own message, and every other error code
                            // gets the generic forgot-password error; the handler returns true in
                            // both cases.
                            if (status.getCode() == 454) {
                                new LoadingDialog(getString(R.string.Error), getString(R.string.error_message_unknow_email_forgot_password)).show(context);
                            } else {
                                new LoadingDialog(getString(R.string.Error), getString(R.string.error_message_forgot_password)).show(context);
                            }
                            return true;
                        }
                    }).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so layout params from a container are not applied; the view's
        // context is kept for later dialogs and the server call.
        final View view = inflater.inflate(R.layout.forgot_pass_fragment, null);
        context = view.getContext();

        emailField = (EditText) view.findViewById(R.id.email_forgot_password);
        sendButton = (TableRow) view.findViewById(R.id.send_forgot_password_btn);

        CameraManager manager = (CameraManager) getActivity().getApplication();
        // The typeface comes from a static CameraManager accessor.
        emailField.setTypeface(CameraManager.getRobotoRegular());
        emailField.setTextAppearance(view.getContext(), R.style.row_title_style);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        // The second argument of GestureListener is passed as false here.
        gestureDetector = new GestureDetector(view.getContext(), new GestureListener(getFragmentManager(), false));

        View scroll = view.findViewById(R.id.forgot_pass_scrollview);
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each event, so the scroll view's own onTouchEvent does
                // not run and the detector alone decides what a gesture does.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The click casts the host to LoginActivity, so this fragment only works inside that
        // activity; any other host throws ClassCastException on tap.
        View ticketBtn = view.findViewById(R.id.create_ticket_btn);
        ticketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showCreateTicket();
            }
        });

        // The isbranding boolean resource switches off the three forgot-username views in branded
        // builds.
        if (getResources().getBoolean(R.bool.isbranding)) {
            view.findViewById(R.id.forgot_username_title).setVisibility(View.GONE);
            view.findViewById(R.id.forgot_username_subtitle).setVisibility(View.GONE);
            view.findViewById(R.id.forgot_username_button).setVisibility(View.GONE);
        }

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends one app-view hit per start, with "ForgotPasswordFragment" set as the screen name
        // under the "&cd" field.
        EasyTracker easyTracker = EasyTracker.getInstance((Context) getActivity());
        easyTracker.set("&cd", "ForgotPasswordFragment");
        easyTracker.send(MapBuilder.createAppView().build());
    }

}
