/*
 * Builds and drives the general settings tab: push and LSU notification options, camera-down and
 * SD-card alert blocks, the daily digest switch, the bandwidth preference and the landing page
 * row. onCreateView finds and wires every control, and onResume registers the fragment with a
 * NotificationSettingsManager before refreshView starts the server fetches. The manager reports
 * back through onNotificationsLoaded, onSettingChanged, onLsuSet and onPushSet, which fill the
 * controls. While server values are written into controls, the applyingLoadedValues and
 * digestActive flags keep the change listeners from sending those values back. The alert blocks
 * open and close with height animations that rely on heights measured after layout, and onPause
 * unregisters every listener.
 */
package com.dalvarix.android.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.HelpDialog;
import com.dalvarix.android.dialog.ResizableDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.NotificationSettings;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.CustomToggleButton;
import com.dalvarix.android.utilities.NotificationSettingsManager;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings-General alerts window tab.
 */
public class SettingsGeneralFragment
        extends CameraFragment
        implements
        ResizableDialog.DismissCallback,
        NotificationSettingsManager.NotificationsListener,
        NotificationSettingsManager.SettingChangeListener,
        NotificationSettingsManager.LsuListener,
        NotificationSettingsManager.PushListener {


    /**
     * Used as the delay, in milliseconds, passed to Handler.postDelayed before the saved scroll
     * position is restored on returning from a camera-down or SD-card detail screen; no animation
     * reads it.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 200;

    /**
     * Target height in pixels for the camera-down expand animation. It stays 500 until
     * measureCameraDownBlock records the laid-out height of the expand layout.
     */
    private int cameraDownExpandHeight = 500;

    /**
     * Target height in pixels for the SD-card expand animation. It stays 500 until
     * measureSdCardBlock records the real height.
     */
    private int sdCardExpandHeight = 500;

    /**
     * Gate for the daily digest listener: while false, toggle changes are not sent to the server.
     * setDailyDigestVisible(true) sets it, and updateDailyDigestToggle clears it for the duration
     * of a programmatic change.
     */
    private boolean digestActive = false;

    private CheckBox hourCheckBox;

    private CheckBox dayCheckBox;

    private CheckBox weekCheckBox;

    private CheckBox monthCheckBox;

    private LinearLayout cameraDownExpandLayout;

    private LinearLayout sdCardExpandLayout;

    /**
     * One animator shared by both blocks and both directions. expand ends a running animation
     * before starting its own, while collapse replaces the reference without ending the previous
     * one.
     */
    private com.nineoldandroids.animation.ValueAnimator expandAnimator;

    private CustomToggleButton dailyDigestToggle;

    private CustomToggleButton notificationsToggle;

    private CustomToggleButton lsuToggle;

    private RelativeLayout lsuLayout;

    /**
     * Set by the camera-down and SD-card toggles on a user change and cleared by expand's end
     * listener after it scrolls. A collapse leaves it set until the next expand finishes.
     */
    private boolean scrollPending = false;

    /**
     * True while values received from the server are being applied to the controls, so their
     * listeners do not send them back.
     */
    private boolean applyingLoadedValues = false;

    /**
     * Set when a phone navigates to the SD-card detail screen. onCreateView reads it when the view
     * is rebuilt to show the block again and restore sdScrollY, then clears it.
     */
    private boolean sdReturnPending = false;

    /**
     * Camera-down counterpart of sdReturnPending, paired with cameraDownScrollY.
     */
    private boolean cameraDownReturnPending = false;

    private boolean isDemoAccount = false;

    /**
     * Result of hasCamerasWithLsu, computed in onCreateView. When false, the LSU row is hidden,
     * its controls get no listeners, and loadNotificationSettings skips the period fields.
     */
    private boolean lsuSupported;

    /**
     * True for demo accounts or accounts holding RECEIVE_CAMERA_ALERTS. When false, both alert
     * blocks and the LSU row are hidden and refreshView does not fetch alert settings.
     */
    private boolean alertsEnabled = true;

    /**
     * The last error dialog shown. The callbacks create a new one only when this is null or no
     * longer showing, so at most one of them is visible at a time.
     */
    private LoadingDialog errorDialog;

    private View rootView;

    private ProgressBar progressBar;

    /**
     * Captured in onCreate and used for dialogs, server tasks and fragment navigation.
     */
    private FragmentActivity activity;

    /**
     * Created in onCreateView. Its listeners are attached in onResume and removed in onPause.
     */
    private NotificationSettingsManager alertSettings;

    private RelativeLayout cameraDownAlertAfterLayout;

    private RelativeLayout landingPageLayout;

    private CustomToggleButton cameraDownToggle;

    private RelativeLayout cameraDownAlertByLayout;

    private RelativeLayout cameraDownRepeatLayout;

    private CustomToggleButton cameraDownRepeatToggle;

    private TextView cameraDownAlertAfterText;

    private TextView landingPageText;

    private TextView cameraDownAlertByText;

    private LinearLayout cameraDownBlock;

    private CustomToggleButton sdCardDownToggle;

    private LinearLayout sdCardBlock;

    private RelativeLayout sdAlertAfterLayout;

    private RelativeLayout sdAlertByLayout;

    private RelativeLayout sdRepeatAlertLayout;

    private CustomToggleButton sdRepeatToggle;

    private CustomToggleButton bandwidthToggle;

    private TextView sdAlertAfterText;

    private TextView sdAlertByText;

    private ScrollView settingsScrollView;

    /**
     * Scroll offset saved just before a phone opens a camera-down detail screen, restored when the
     * view is rebuilt.
     */
    private int cameraDownScrollY;

    /**
     * Scroll offset saved before opening an SD-card detail screen on a phone.
     */
    private int sdScrollY;

    private ImageButton bandwidthInfoButton;

    /**
     * Reads account facts once per fragment instance; the view-building code and refreshView
     * depend on both flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        isDemoAccount = getCameraManager().getAccountInfo().isDemoAccount();
        // Short-circuits on demo accounts, so their rights are never checked and alerts count as
        // enabled.
        alertsEnabled = isDemoAccount || getCameraManager().getAccountInfo().getAccountRights()
                .hasRight(UserRight.RECEIVE_CAMERA_ALERTS);
    }

    /**
     * progressBar is assigned only at the end of onCreateView, so both progress helpers do nothing
     * if called before then.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Disables every control of the settings screen.
     */
    private void disableControls() {
        // Turns the demo state into an inert screen. Toggles and check boxes are disabled, while
        // rows driven by click listeners lose their listener and still look enabled. Every view
        // field must already be bound, so this runs only after onCreateView.
        dailyDigestToggle.setEnabled(false);
        notificationsToggle.setEnabled(false);
        lsuToggle.setEnabled(false);
        hourCheckBox.setEnabled(false);
        dayCheckBox.setEnabled(false);
        weekCheckBox.setEnabled(false);
        monthCheckBox.setEnabled(false);

        cameraDownToggle.setEnabled(false);
        cameraDownAlertAfterLayout.setOnClickListener(null);
        cameraDownAlertByLayout.setOnClickListener(null);
        cameraDownRepeatLayout.setOnClickListener(null);
        cameraDownRepeatToggle.setEnabled(false);

        sdCardDownToggle.setEnabled(false);
        sdAlertAfterLayout.setOnClickListener(null);
        sdAlertByLayout.setOnClickListener(null);
        sdRepeatAlertLayout.setOnClickListener(null);
        sdRepeatToggle.setEnabled(false);

        bandwidthToggle.setEnabled(false);
        landingPageLayout.setOnClickListener(null);
    }

    /**
     * Requests the daily digest state from the server.
     */
    private void loadDailyDigest() {
        // Builds a new map from the user parameters for the request; nothing is added for the
        // read.
        HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
        new ServerCallTask(activity, "api/digest/", "getDigestSettings", params, null)
                .setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response obj, ResponseStatus status) {
                        try {
                            // Only a 200 response with an "enabled" child changes the toggle. Any
                            // other code, a missing child or any exception while reading leaves
                            // the toggle as it was, with no error shown.
                            if ((status.getCode() == 200)) {
                                TreeNode tree = status.asElement();
                                if (tree.findChild("enabled") != null) {
                                    updateDailyDigestToggle(tree.getChildValue("enabled"));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }).execute();
    }

    private void bindDailyDigestToggle() {
        // The listener is attached each time the digest row becomes visible. It sends the new
        // state only while digestActive is true, so programmatic changes made by
        // updateDailyDigestToggle are not saved.
        dailyDigestToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (digestActive) {
                    if (dailyDigestToggle.isChecked()) {
                        saveDailyDigestSetting(true);
                    } else {
                        saveDailyDigestSetting(false);
                    }
                }
            }
        });
    }

    private void saveNotificationSettings() {
        // Returns early while server values are being applied, so loadNotificationSettings does
        // not resend what it just received.
        if (applyingLoadedValues) {
            return;
        }
        // Sends the whole notification state at once (LSU on/off, the four period boxes and push),
        // whatever control triggered the call. It is used by the push toggle, the four check boxes
        // and the LSU toggle.
        alertSettings.sendNotificationsUpdate(lsuToggle.isChecked(), hourCheckBox.isChecked(), dayCheckBox.isChecked(),
                weekCheckBox.isChecked(), monthCheckBox.isChecked(), notificationsToggle.isChecked());
    }

    /**
     * Loads the bandwidth preference into its toggle.
     */
    private void loadBandwidthSetting() {
        // Reads the "bandwidth" key with a default of false, the same key saveBandwidth writes. It
        // runs before the toggle's listener is attached, so loading does not trigger a save.
        if (!getCameraManager().getUserPreferences().getBoolean("bandwidth", false)) {
            bandwidthToggle.setChecked(false);
        } else {
            bandwidthToggle.setChecked(true);
        }
    }

    /**
     * Creates an animator that changes the height of the given view.
     */
    private ValueAnimator createHeightAnimator(int start, int end,
                                                                final View balloon) {
        // Each animation frame writes the current integer into the view's layout height and sets
        // the params again so the view is laid out at that size. For example, 0 to 500 grows the
        // view from nothing to 500 pixels over the animator's duration.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = balloon.getLayoutParams();
                layoutParams.height = value;
                balloon.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    private void collapse(final View container, int duration) {
        // Collapses from the view's current on-screen height to zero. The view becomes GONE only
        // when the animation ends, so it stays laid out, shrinking, until then.
        final int finalHeight = 0;

        expandAnimator = createHeightAnimator(container.getHeight(), finalHeight, container);

        expandAnimator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
            }
        });
        expandAnimator.start();
    }

    private void expand(final View container, int duration,
            final ExpandTarget target) {
        // The second argument is used as the target height in pixels; callers pass the measured
        // expand height of the block.
        int finalHeight = duration;

        // Ending a running animation first lets its end listener run now. For a collapse in
        // progress, that listener sets GONE, and the next line then makes the view visible again.
        // The reverse order would leave it hidden.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            expandAnimator.end();
        }

        container.setVisibility(View.VISIBLE);

        final int top = container.getTop();

        container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), finalHeight);

        expandAnimator = createHeightAnimator(0, finalHeight, container);

        expandAnimator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                // Scrolls only after a user-initiated toggle, so populating from the server never
                // moves the screen. Camera-down scrolls to the expanded layout's bottom coordinate
                // and shows the bottom separator. SD-card scrolls the view to its end and hides
                // the separator.
                if (scrollPending) {
                    if (settingsScrollView != null) {
                        if (target == ExpandTarget.CAMERA_DOWN_EXPAND) {
                            settingsScrollView.smoothScrollTo(0, container.getBottom());
                            rootView.findViewById(R.id.bottom_transparent_separator).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.bottom_transparent_separator).setVisibility(View.GONE);
                            settingsScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                    scrollPending = false;
                }

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
            }
        });
        expandAnimator.start();
    }

    /**
     * Fills the push toggle and, when LSU is supported, the LSU toggle and period boxes from a
     * settings tree holding pushEnabled, lsuDown and lsuDownPeriods children. The flag set around
     * the writes keeps saveNotificationSettings from sending them back. A null tree changes
     * nothing.
     */
    private void loadNotificationSettings(TreeNode node) {

        if (node != null) {
            applyingLoadedValues = true;

            // Only the exact value "yes" turns push on; any other value turns it off.
            notificationsToggle.setChecked((node.getChildValue("pushEnabled").equals("yes")));

            if (lsuSupported) {

                String lsuPeriods;
                // With lsuDown "no", the period string is treated as empty, so all four boxes are
                // cleared and the LSU toggle ends up off. Stored periods are ignored in that case.
                if (node.getChildValue("lsuDown").equals("no")) {
                    lsuPeriods = "";
                    hourCheckBox.setChecked("".contains("h"));
                    dayCheckBox.setChecked("".contains("d"));
                    weekCheckBox.setChecked("".contains("w"));
                    monthCheckBox.setChecked("".contains("m"));

                } else {
                    // Each box is checked when its letter appears anywhere in the string. For
                    // example, "hw" checks hour and week and clears day and month.
                    lsuPeriods = node.getChildValue("lsuDownPeriods");
                    hourCheckBox.setChecked(lsuPeriods.contains("h"));
                    dayCheckBox.setChecked(lsuPeriods.contains("d"));
                    weekCheckBox.setChecked(lsuPeriods.contains("w"));
                    monthCheckBox.setChecked(lsuPeriods.contains("m"));
                }

                // The LSU toggle is on only when at least one period letter was loaded. lsuDown
                // "yes" with an empty period string therefore shows the toggle off.
                if (!lsuPeriods.equals("")) {
                    lsuToggle.setChecked(true);
                } else {
                    lsuToggle.setChecked(false);
                }

                // The periods row is set directly from the toggle, so it matches the loaded state
                // whether or not the toggle's own listener runs.
                if (lsuToggle.isChecked()) {
                    rootView.findViewById(R.id.lsu_periods).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.lsu_periods).setVisibility(View.GONE);
                }
            }
            applyingLoadedValues = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; the fragment framework adds the returned root
        // view.
        rootView = inflater.inflate(R.layout.settings_general, container, false);
        settingsScrollView = (ScrollView) rootView.findViewById(R.id.settings_general_scrollbar);

        // Phones get the hamburger button in the top bar. Tablets hide the top bar and its
        // separator.
        if (!CameraManager.isTablet()) {
            setupHamburgerButton(rootView);
        } else {
            rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_settings_general).setVisibility(View.GONE);
        }

        // A new manager is made for each created view. Nothing reaches this fragment until
        // onResume registers the listeners.
        alertSettings = new NotificationSettingsManager(getCameraManager(), rootView.getContext());

        dailyDigestToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_daily_diggest);

        notificationsToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_notifications);
        notificationsToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveNotificationSettings();
            }
        });

        lsuToggle = (CustomToggleButton) rootView.findViewById(R.id.lsuNotifications);
        lsuLayout = (RelativeLayout) rootView.findViewById(R.id.lsuNotificationsLayout);

        // The four period boxes are looked up inside the lsu_periods container, so the ids only
        // need to be unique within it.
        hourCheckBox = (CheckBox) rootView.findViewById(R.id.lsu_periods).findViewById(R.id.hour);
        dayCheckBox = (CheckBox) rootView.findViewById(R.id.lsu_periods).findViewById(R.id.day);
        weekCheckBox = (CheckBox) rootView.findViewById(R.id.lsu_periods).findViewById(R.id.week);
        monthCheckBox = (CheckBox) rootView.findViewById(R.id.lsu_periods).findViewById(R.id.month);
        // Resolves a platform drawable by name at runtime through the system resources.
        // getIdentifier returns 0 when no resource of that name exists.
        hourCheckBox.setButtonDrawable(Resources.getSystem()
                .getIdentifier("btn_check_holo_light", "drawable", "android"));
        dayCheckBox.setButtonDrawable(Resources.getSystem()
                .getIdentifier("btn_check_holo_light", "drawable", "android"));
        weekCheckBox.setButtonDrawable(Resources.getSystem()
                .getIdentifier("btn_check_holo_light", "drawable", "android"));
        monthCheckBox.setButtonDrawable(Resources.getSystem()
                .getIdentifier("btn_check_holo_light", "drawable", "android"));

        // Reads the hosting FragmentTabsActivity's camera list, so the fragment must be attached
        // to that activity here.
        lsuSupported = hasCamerasWithLsu();

        // Listeners and styling are added only when LSU is supported. Otherwise the whole LSU row
        // is hidden and the boxes stay unwired.
        if (lsuSupported) {

            hourCheckBox.setTextAppearance(rootView.getContext(), R.style.row_title_style_tileview);
            hourCheckBox.setTypeface(getCameraManager().getRobotoRegular());
            hourCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveNotificationSettings();
                }
            });

            dayCheckBox.setTextAppearance(rootView.getContext(), R.style.row_title_style_tileview);
            dayCheckBox.setTypeface(getCameraManager().getRobotoRegular());
            dayCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveNotificationSettings();
                }
            });

            weekCheckBox.setTextAppearance(rootView.getContext(), R.style.row_title_style_tileview);
            weekCheckBox.setTypeface(getCameraManager().getRobotoRegular());
            weekCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveNotificationSettings();
                }
            });

            monthCheckBox.setTextAppearance(rootView.getContext(), R.style.row_title_style_tileview);
            monthCheckBox.setTypeface(getCameraManager().getRobotoRegular());
            monthCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveNotificationSettings();
                }
            });

            lsuToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sends the change before toggling the periods row, so the request reflects
                    // the new toggle state and the current boxes.
                    saveNotificationSettings();
                    if (isChecked) {
                        rootView.findViewById(R.id.lsu_periods).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(R.id.lsu_periods).setVisibility(View.GONE);
                    }
                }
            });
        } else {
            lsuLayout.setVisibility(View.GONE);
        }


        cameraDownBlock = (LinearLayout) rootView.findViewById(R.id.cameradown_full_block);
        if (getCameraManager().getAccountInfo().isCameraDownNotificationsDisabled()) {
            cameraDownBlock.setVisibility(View.GONE);
        } else {

            // Runs after returning from the camera-down detail screen on a phone. It shows the
            // block, clears the flag so this happens once, and restores the saved scroll after
            // DEFAULT_ANIMATION_DURATION milliseconds so the rebuilt layout exists first.
            if (cameraDownReturnPending) {
                cameraDownBlock.setVisibility(View.VISIBLE);
                cameraDownReturnPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FragmentTabsActivity) getActivity())
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingsScrollView.smoothScrollTo(0, cameraDownScrollY);
                                    }
                                });
                    }
                }, DEFAULT_ANIMATION_DURATION);
            }
        }
        cameraDownToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_camera_down);
        cameraDownToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Acts only on user changes, and only once the settings are loaded. scrollPending
                // is set before toggleCameraDownBlock so that the expand started there scrolls
                // when it finishes.
                if (alertSettings.getCameraDownSettings() != null && !applyingLoadedValues) {
                    scrollPending = true;
                    String enabledValue = (isChecked ? "yes" : "no");
                    alertSettings.getCameraDownSettings().setEnabled(enabledValue);
                    // Sends the whole camera-down object under the "CAMERA_DOWN" id; the outcome
                    // comes back through onSettingChanged.
                    alertSettings.updateNotificationSettings("CAMERA_DOWN", null);
                    toggleCameraDownBlock();
                }
            }
        });
        cameraDownAlertAfterLayout = (RelativeLayout) rootView.findViewById(R.id.alert_me_after_relative_layout);
        cameraDownAlertAfterText = (TextView) rootView.findViewById(R.id.alert_me_after_text_view);
        cameraDownAlertAfterLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the camera-down settings have been loaded.
                NotificationSettings cameraDownSettings = alertSettings.getCameraDownSettings();
                if (cameraDownSettings != null) {
                    openCameraDownSettings("kind_camera_down_settings_after",
                            cameraDownSettings.getAlertDelay());
                }
            }
        });

        cameraDownAlertByLayout = (RelativeLayout) rootView.findViewById(R.id.alert_me_by_relative_layout);
        cameraDownAlertByText = (TextView) rootView.findViewById(R.id.alert_me_by_text_view);
        cameraDownAlertByLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSettings cameraDownSettings = alertSettings.getCameraDownSettings();
                if (cameraDownSettings != null) {
                    // Packs both channels into one string of the form email-push, such as
                    // "yes-no", for the detail screen.
                    String alertBy = "" + cameraDownSettings.getAlertByEmail() + "-" + cameraDownSettings.getAlertByPush();
                    openCameraDownSettings("kind_camera_down_settings_by", alertBy);
                }
            }
        });

        cameraDownRepeatLayout = (RelativeLayout) rootView.findViewById(R.id.repeat_alert_relative_layout);
        cameraDownRepeatToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_repeat_every_time);
        cameraDownRepeatToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (alertSettings.getCameraDownSettings() != null) {
                    // A checked repeat toggle stores "360" and an unchecked one "0".
                    // populateCameraDownUi treats any value other than "0" as checked.
                    String repeatValue = isChecked ? "360" : "0";
                    alertSettings.getCameraDownSettings().setRepeatTime(repeatValue);
                    alertSettings.updateNotificationSettings("CAMERA_DOWN", null);
                }
            }
        });

        sdCardBlock = (LinearLayout) rootView.findViewById(R.id.sdcard_full_block);
        if (getCameraManager().getAccountInfo().isSdCardDownNotificationsDisabled()) {
            sdCardBlock.setVisibility(View.GONE);
        } else {

            // SD-card counterpart of the camera-down return handling: the block is shown and
            // sdScrollY restored after the delay, once per return.
            if (sdReturnPending) {
                sdCardBlock.setVisibility(View.VISIBLE);
                sdReturnPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FragmentTabsActivity) getActivity())
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingsScrollView.smoothScrollTo(0, sdScrollY);
                                    }
                                });
                    }
                }, DEFAULT_ANIMATION_DURATION);
            }
        }
        sdCardDownToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_sd_card_down);
        sdCardDownToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rules as the camera-down toggle, but for the "NO_SD_CARD" settings object
                // and its block.
                if (alertSettings.getNoSdCardSettings() != null && !applyingLoadedValues) {
                    scrollPending = true;
                    String enabledValue = (isChecked ? "yes" : "no");
                    alertSettings.getNoSdCardSettings().setEnabled(enabledValue);
                    alertSettings.updateNotificationSettings("NO_SD_CARD", null);
                    toggleSdCardBlock();
                }
            }
        });
        sdAlertAfterLayout = (RelativeLayout) rootView.findViewById(R.id.sd_alert_me_after_relative_layout);
        sdAlertAfterText = (TextView) rootView.findViewById(R.id.sd_alert_me_after_text_view);
        sdAlertAfterLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSettings sdCardSettings = alertSettings.getNoSdCardSettings();
                if (sdCardSettings != null) {
                    // Uses the same kind key as the camera-down row. The DownType passed in
                    // openSdCardSettings distinguishes the two.
                    openSdCardSettings("kind_camera_down_settings_after",
                            sdCardSettings.getAlertDelay());
                }
            }
        });

        sdAlertByLayout = (RelativeLayout) rootView.findViewById(R.id.sd_alert_me_by_relative_layout);
        sdAlertByText = (TextView) rootView.findViewById(R.id.sd_alert_me_by_text_view);
        sdAlertByLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSettings sdCardSettings = alertSettings.getNoSdCardSettings();
                if (sdCardSettings != null) {
                    String alertBy = "" + sdCardSettings.getAlertByEmail() + "-" + sdCardSettings.getAlertByPush();
                    openSdCardSettings("kind_camera_down_settings_by", alertBy);
                }
            }
        });

        sdRepeatAlertLayout = (RelativeLayout) rootView.findViewById(R.id.sd_repeat_alert_relative_layout);
        sdRepeatToggle = (CustomToggleButton) rootView.findViewById(R.id.sd_switch_repeat_every_time);
        sdRepeatToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (alertSettings.getNoSdCardSettings() != null) {
                    // Uses the same "360" and "0" values as the camera-down repeat toggle.
                    String repeatValue = isChecked ? "360" : "0";
                    alertSettings.getNoSdCardSettings().setRepeatTime(repeatValue);
                    alertSettings.updateNotificationSettings("NO_SD_CARD", null);
                }
            }
        });

        // Runs after the account check above, so demo accounts show the SD-card block even when
        // the account disables SD notifications.
        if (isDemoAccount) {
            sdCardBlock.setVisibility(View.VISIBLE);
        }

        cameraDownExpandLayout = (LinearLayout) rootView.findViewById(R.id.cameraDown_expand_collapse_layout);
        sdCardExpandLayout = (LinearLayout) rootView.findViewById(R.id.sd_expand_collapse_layout);

        // Registers one-shot layout listeners that replace the 500-pixel defaults with the real
        // heights after the first layout pass.
        measureCameraDownBlock();
        measureSdCardBlock();
        // Hides all alert sections after they were set up, overriding any visibility chosen above,
        // including the demo account case.
        if (!alertsEnabled) {
            cameraDownBlock.setVisibility(View.GONE);
            sdCardBlock.setVisibility(View.GONE);
            lsuLayout.setVisibility(View.GONE);
        }

        bandwidthToggle = (CustomToggleButton) rootView.findViewById(R.id.switch_band);
        bandwidthInfoButton = (ImageButton) rootView.findViewById(R.id.info_band_width_button);
        // The preference is loaded before the listener is attached, so loading it does not write
        // it back.
        loadBandwidthSetting();
        bandwidthToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBandwidth();
            }
        });
        bandwidthInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionInfoDialog();
            }
        });

        landingPageLayout = (RelativeLayout) rootView.findViewById(R.id.landing_page_relative_layout);
        landingPageText = (TextView) rootView.findViewById(R.id.landing_page_text_view);

        landingPageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingPageSettings();
            }
        });

        // Assigned last, so showProgress and hideProgress do nothing until this point.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSettings);
        return rootView;
    }

    private void openLandingPageSettings() {
        // On tablets a dialog is shown with this fragment as its dismiss listener, so closing it
        // calls refreshView and updates the landing page label. On phones the fragment is pushed
        // and onResume refreshes on return.
        if (CameraManager.isTablet()) {
            ResizableDialog dialog = new ResizableDialog(
                    LandingFragment.newInstance(), false, true);
            dialog.setDismissListener(null);
            dialog.setDismissListener(SettingsGeneralFragment.this);
            dialog.show(activity.getSupportFragmentManager(),
                    "dialog_container_open_SettingsLandingPageFragment");
        } else {
            ((FragmentTabsActivity) activity).showFragment(
                    LandingFragment.newInstance(), true);
        }
    }

    /**
     * Stores the current notification toggles in the cached settings.
     */
    private void saveSettings() {
        // Writes into the cached settings tree, which must already hold pushEnabled, lsuDown and
        // lsuDownPeriods children. Nothing is written when no settings are cached.
        TreeNode settings = getCameraManager().getSettings();

        if (settings != null) {

            TreeNode motionNode = settings.findChild("pushEnabled");
            motionNode.setTextValue(notificationsToggle.isChecked() ? "yes" : "no");
            TreeNode lsuDown = settings.findChild("lsuDown");
            lsuDown.setTextValue(lsuToggle.isChecked() ? "yes" : "no");
            // Builds the period string in the fixed order h, d, w, m. For example, hour and month
            // checked gives "hm", which loadNotificationSettings reads back with contains.
            StringBuilder sb = new StringBuilder();

            if (hourCheckBox.isChecked()) {
                sb.append("h");
            }
            if (dayCheckBox.isChecked()) {
                sb.append("d");
            }
            if (weekCheckBox.isChecked()) {
                sb.append("w");
            }
            if (monthCheckBox.isChecked()) {
                sb.append("m");
            }
            TreeNode lsuDownPeriods = settings.findChild("lsuDownPeriods");
            lsuDownPeriods.setTextValue(sb.toString());

            // Persists the edited tree through CameraManager, the same place
            // loadNotificationSettings falls back to when the server fails.
            getCameraManager().saveSettings(settings);
        }
    }

    /**
     * Populates the UI with the camera down settings received from the response.
     */
    private void populateCameraDownUi() {

        if (alertSettings != null) {
            NotificationSettings cameraDownSettings = alertSettings.getCameraDownSettings();
            // A missing object or a null enabled value hides the whole camera-down block instead
            // of showing partial data.
            if (cameraDownSettings != null && cameraDownSettings.getEnabled() != null) {

                // Guards only the enable toggle, so its listener neither sends an update nor
                // starts the expand animation.
                applyingLoadedValues = true;
                if (cameraDownSettings.getEnabled().equals("yes")) {
                    cameraDownToggle.setChecked(true);
                } else {
                    cameraDownToggle.setChecked(false);
                }
                applyingLoadedValues = false;

                // Only the delays "15", "60" and "1440" have labels. Any other value leaves the
                // text as it was.
                if (cameraDownSettings.getAlertDelay().equals("15")) {
                    cameraDownAlertAfterText.setText(getResources().getString(R.string.PushNotification_FifteenMin));
                } else if (cameraDownSettings.getAlertDelay().equals("60")) {
                    cameraDownAlertAfterText.setText(getResources().getString(R.string.PushNotification_OneHour));
                } else if (cameraDownSettings.getAlertDelay().equals("1440")) {
                    cameraDownAlertAfterText.setText(getResources().getString(R.string.PushNotification_TwentyFourHours));
                }

                // When the account disables camera-down email, the row reads push only, stops
                // reacting to taps and hides its arrow, whatever the stored channels are.
                if (getCameraManager().getAccountInfo().isCameraDownEmailDisabled()) {
                    cameraDownAlertByText.setText(getResources().getString(
                            R.string.PushNotification_PushOnly_MobileApp));
                    cameraDownAlertByLayout.setOnClickListener(null);
                    ((ImageView) rootView.findViewById(
                            R.id.arrow_item_alert_by_cameradown)).setVisibility(View.INVISIBLE);
                } else {
                    // Email "no" with push "no" matches none of the branches and leaves the label
                    // unchanged.
                    if (cameraDownSettings.getAlertByEmail().equals("yes")
                            && cameraDownSettings.getAlertByPush().equals("yes")) {
                        cameraDownAlertByText.setText(getResources().getString(
                                R.string.PushNotification_EmailPush_MobileApp));
                    } else if (cameraDownSettings.getAlertByEmail().equals("yes")
                            && cameraDownSettings.getAlertByPush().equals("no")) {
                        cameraDownAlertByText.setText(getResources().getString(
                                R.string.PushNotification_EmailOnly));
                    } else if (cameraDownSettings.getAlertByEmail().equals("no")
                            && cameraDownSettings.getAlertByPush().equals("yes")) {
                        cameraDownAlertByText.setText(getResources().getString(
                                R.string.PushNotification_PushOnly_MobileApp));
                    }
                }
                if (cameraDownSettings.getRepeatTime().equals("0")) {
                    cameraDownRepeatToggle.setChecked(false);
                } else {
                    cameraDownRepeatToggle.setChecked(true);
                }
                // Shows or hides the expand layout at once to match the toggle, with no animation,
                // and schedules a new height measurement.
                updateCameraDownExpand();
            } else {
                cameraDownBlock.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Populates the UI with the sd card settings received from the response.
     */
    private void populateSdCardUi() {

        if (alertSettings != null) {
            NotificationSettings sdCardSettings = alertSettings.getNoSdCardSettings();
            if (sdCardSettings != null && sdCardSettings.getEnabled() != null) {

                // When alerts are disabled the block is hidden, but the controls below are still
                // filled in.
                if (!alertsEnabled) {
                    sdCardBlock.setVisibility(View.GONE);
                }

                applyingLoadedValues = true;
                if (sdCardSettings.getEnabled().equals("yes")) {
                    sdCardDownToggle.setChecked(true);
                } else {
                    sdCardDownToggle.setChecked(false);
                }
                applyingLoadedValues = false;

                if (sdCardSettings.getAlertDelay().equals("15")) {
                    sdAlertAfterText.setText(getResources().getString(R.string.PushNotification_FifteenMin));
                } else if (sdCardSettings.getAlertDelay().equals("60")) {
                    sdAlertAfterText.setText(getResources().getString(R.string.PushNotification_OneHour));
                } else if (sdCardSettings.getAlertDelay().equals("1440")) {
                    sdAlertAfterText.setText(getResources().getString(R.string.PushNotification_TwentyFourHours));
                }

                // Unlike the camera-down block, this label has no account-level email override.
                // Email "no" with push "no" again leaves the text unchanged.
                if (sdCardSettings.getAlertByEmail().equals("yes")
                        && sdCardSettings.getAlertByPush().equals("yes")) {
                    sdAlertByText.setText(getResources().getString(R.string.PushNotification_EmailPush_MobileApp));
                } else if (sdCardSettings.getAlertByEmail().equals("yes")
                        && sdCardSettings.getAlertByPush().equals("no")) {
                    sdAlertByText.setText(getResources().getString(R.string.PushNotification_EmailOnly));
                } else if (sdCardSettings.getAlertByEmail().equals("no")
                        && sdCardSettings.getAlertByPush().equals("yes")) {
                    sdAlertByText.setText(getResources().getString(R.string.PushNotification_PushOnly_MobileApp));
                }


                if (sdCardSettings.getRepeatTime().equals("0")) {
                    sdRepeatToggle.setChecked(false);
                } else {
                    sdRepeatToggle.setChecked(true);
                }
                // Syncs the SD expand layout to the toggle without animation and remeasures it.
                updateSdCardExpand();
            } else {
                sdCardBlock.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when filling from the server, where no animation should run. User changes go through
     * toggleCameraDownBlock instead.
     */
    private void updateCameraDownExpand() {
        if (cameraDownToggle.isChecked()) {
            cameraDownExpandLayout.setVisibility(View.VISIBLE);
        } else {
            cameraDownExpandLayout.setVisibility(View.GONE);
        }
        measureCameraDownBlock();
    }

    private void updateSdCardExpand() {

        if (sdCardDownToggle.isChecked()) {
            sdCardExpandLayout.setVisibility(View.VISIBLE);
        } else {
            sdCardExpandLayout.setVisibility(View.GONE);
        }
        measureSdCardBlock();
    }

    /**
     * Remembers the height of the camera down block after its next layout pass.
     */
    private void measureCameraDownBlock() {

        // One-shot listener: it records the height at the next global layout and then removes
        // itself, so later layouts do not overwrite the value. The two removal methods cover API
        // levels before and after Jelly Bean, where the method was renamed.
        cameraDownExpandLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        cameraDownExpandHeight = cameraDownExpandLayout.getHeight();
                        ViewTreeObserver obs = cameraDownExpandLayout
                                .getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Remembers the height of the sd card block after its next layout pass.
     */
    private void measureSdCardBlock() {

        // Same one-shot measurement as measureCameraDownBlock, storing into sdCardExpandHeight.
        sdCardExpandLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        sdCardExpandHeight = sdCardExpandLayout.getHeight();
                        ViewTreeObserver obs = sdCardExpandLayout
                                .getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Called only from the user's camera-down toggle. It expands to the last measured height, or
     * to 500 if no layout has been measured yet, and otherwise collapses.
     */
    private void toggleCameraDownBlock() {
        if (cameraDownToggle.isChecked()) {
            expand(cameraDownExpandLayout, cameraDownExpandHeight, ExpandTarget.CAMERA_DOWN_EXPAND);
        } else {
            collapse(cameraDownExpandLayout, cameraDownExpandHeight);
        }
    }

    /**
     * SD-card counterpart of toggleCameraDownBlock.
     */
    private void toggleSdCardBlock() {

        if (sdCardDownToggle.isChecked()) {
            expand(sdCardExpandLayout, sdCardExpandHeight, ExpandTarget.SD_CARD_EXPAND);
        } else {
            collapse(sdCardExpandLayout, sdCardExpandHeight);
        }
    }

    /**
     * Tells expand which scroll behaviour to use once the animation ends.
     */
    public static enum ExpandTarget {
        CAMERA_DOWN_EXPAND, SD_CARD_EXPAND
    }

    /**
     * Tells whether any listed camera has a positive LSU value.
     */
    private boolean hasCamerasWithLsu() {

        if (((FragmentTabsActivity) getActivity()).cameraItems != null) {
            for (int i = 0; i < ((FragmentTabsActivity) getActivity()).cameraItems.size(); i++) {
                try {
                    if (((FragmentTabsActivity) getActivity()).cameraItems.get(i) != null) {
                        if (((FragmentTabsActivity) getActivity()).cameraItems.get(i).getLsuValue() != null) {
                            int value = Integer.parseInt(((FragmentTabsActivity) getActivity()).cameraItems.get(i).getLsuValue());
                            if (value > 0) {
                                return true;
                            }
                        }
                    }

                } catch (NumberFormatException e) {

                }
            }
        }

        return false;
    }

    /**
     * Saves the bandwidth toggle state to the user preferences.
     */
    private void saveBandwidth() {
        // Writes under the same "bandwidth" key that loadBandwidthSetting reads.
        getCameraManager().getUserEditor().putBoolean("bandwidth", bandwidthToggle.isChecked())
                .apply();
    }

    /**
     * Sets the "daily digest" toggle from a "yes"/"no" value.
     */
    private void updateDailyDigestToggle(String enable) {
        // digestActive is cleared while the toggle is set, so the listener does not send the
        // loaded value back, and then restored to its previous state. A null value unchecks the
        // toggle. Values other than "yes" or "no" leave it unchanged.
        if (dailyDigestToggle != null) {
            boolean wasActive = digestActive;
            digestActive = false;
            if (enable == null) {
                dailyDigestToggle.setChecked(false);
            } else {

                if (enable.equals("yes")) {
                    dailyDigestToggle.setChecked(true);
                } else if (enable.equals("no")) {
                    dailyDigestToggle.setChecked(false);
                }
            }
            digestActive = wasActive;
        }
    }

    private void openCameraDownSettings(String kindTitle, String value) {
        // On tablets the detail screen opens as a dialog and closing it triggers refreshView. On
        // phones the scroll offset and return flag are saved first, and onCreateView uses them
        // when the view is rebuilt after navigating back.
        if (CameraManager.isTablet()) {
            ResizableDialog dialog = new ResizableDialog(
                    CameraDownSettingsFragment
                            .newInstance(CameraDownSettingsFragment.DownType.CAMERA_DOWN, kindTitle, value,
                                    alertSettings.getCameraDownSettings()),
                    false, true);
            // The listener is cleared and then set, so only this fragment is notified of
            // dismissal.
            dialog.setDismissListener(null);
            dialog.setDismissListener(SettingsGeneralFragment.this);
            dialog.show(activity.getSupportFragmentManager(),
                    "dialog_container_open_SettingsCameraDownFragment");

        } else {
            cameraDownScrollY = settingsScrollView.getScrollY();
            cameraDownReturnPending = true;
            ((FragmentTabsActivity) activity).showFragment(
                    CameraDownSettingsFragment.newInstance(CameraDownSettingsFragment.DownType.CAMERA_DOWN, kindTitle,
                            value, alertSettings.getCameraDownSettings()), true);
        }

    }

    /**
     * Same flow as openCameraDownSettings, using the SD-card settings object, CAMERA_SD_DOWN and
     * the SD scroll fields.
     */
    private void openSdCardSettings(String kindTitle, String value) {
        if (CameraManager.isTablet()) {
            ResizableDialog dialog = new ResizableDialog(CameraDownSettingsFragment.newInstance(
                    CameraDownSettingsFragment.DownType.CAMERA_SD_DOWN, kindTitle, value,
                    alertSettings.getNoSdCardSettings()), false, true);
            dialog.setDismissListener(null);
            dialog.setDismissListener(SettingsGeneralFragment.this);
            dialog.show(activity.getSupportFragmentManager(),
                    "dialog_container_open_SettingsCameraSdDownFragment");
        } else {
            sdScrollY = settingsScrollView.getScrollY();
            sdReturnPending = true;
            ((FragmentTabsActivity) activity).showFragment(
                    CameraDownSettingsFragment.newInstance(CameraDownSettingsFragment.DownType.CAMERA_SD_DOWN, kindTitle,
                            value, alertSettings.getNoSdCardSettings()), true);
        }

    }

    @Override
    public void onDismissed() {
        // Reloads everything after a tablet dialog closes, so edits made in it show up here.
        refreshView();
    }

    /**
     * Reloads the settings shown on screen, or disables them for demo cameras.
     */
    private void refreshView() {
        // The digest row appears only when the account supports it and CameraManager agrees to
        // show it. Otherwise the row is hidden and digestActive is cleared.
        if (cameraManager.getAccountInfo() != null &&
                cameraManager.getAccountInfo().isDailyDigestSupported()) {
            setDailyDigestVisible(
                    getCameraManager()
                            .shouldShowDailyDigestSettings());
        } else {
            setDailyDigestVisible(false);
        }
        FragmentTabsActivity
                fragmentTabsActivity = ((FragmentTabsActivity) getActivity());

        // In the demo tab or demo data mode, every control is disabled and a notice is shown, and
        // no fetches start. Otherwise progress is shown and the settings are requested.
        if (fragmentTabsActivity.currentTab == CameraListType.DEMO_CAMERAS || ((CameraManager) getActivity()
                .getApplication()).dataMode == CameraListType.DEMO_CAMERAS) {
            disableControls();
            new LoadingDialog(getString(R.string.demo_message_title),
                    getString(R.string.Alert_FeatureNotAvailable_Message))
                    .show(activity);
        } else {
            // The progress bar is hidden again by onNotificationsLoaded and onSettingChanged when
            // the responses arrive.
            showProgress();
            alertSettings.fetchNotifications();

            // Each alert kind is fetched only when the account allows it and alerts are enabled.
            // Its reply arrives in onSettingChanged with the matching id.
            if (!getCameraManager().getAccountInfo().isCameraDownNotificationsDisabled() && alertsEnabled) {
                alertSettings.fetchNotificationSettings("CAMERA_DOWN");
            }

            if (!getCameraManager().getAccountInfo().isSdCardDownNotificationsDisabled() && alertsEnabled) {
                alertSettings.fetchNotificationSettings("NO_SD_CARD");
            }
        }
        // Reads the stored landing page, defaulting to the dashboard. A parsed value outside the
        // three cases leaves the label unchanged.
        String landingPage = getCameraManager().getUserPreferences().getString(
                "landing_page", com.dalvarix.android.landing.LandingPage.LANDING_PAGE_DASHBOARD.toString());
        switch (com.dalvarix.android.landing.LandingPage.parse(landingPage)) {

            case LANDING_PAGE_DASHBOARD:
                landingPageText.setText(getResources().getString(R.string.Title_Dashboard));
                break;
            case LANDING_PAGE_LIVE:
                landingPageText.setText(getResources().getString(R.string.Title_Live));
                break;
            case LANDING_PAGE_FOOTAGE:
                landingPageText.setText(getResources().getString(R.string.Title_Footage));
                break;
            default:
                break;
        }
    }

    private void setDailyDigestVisible(boolean visible) {
        if (rootView != null) {
            // Starts the async load, binds the listener, and only then sets digestActive. The
            // load's response later passes through updateDailyDigestToggle, which keeps the loaded
            // value from being re-sent.
            if (visible) {
                loadDailyDigest();
                bindDailyDigestToggle();
                digestActive = true;
                rootView.findViewById(R.id.content_row_daily_digest).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.title_row_daily_digest).setVisibility(View.VISIBLE);
            } else {
                digestActive = false;
                rootView.findViewById(R.id.content_row_daily_digest).setVisibility(View.GONE);
                rootView.findViewById(R.id.title_row_daily_digest).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Save daily digest settings
     */
    private void saveDailyDigestSetting(boolean enable) {

        // Adds the new state as "yes" or "no" to the user parameters for the request.
        HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
        params.put("enable", enable ? "yes" : "no");
        new ServerCallTask(activity, "api/digest/", "setDigestSettings", params, null)
                .setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response obj, ResponseStatus status) {

                        // A non-200 response and the error handler show the same save error. On
                        // success nothing is shown.
                        if ((status.getCode() != 200)) {
                            new LoadingDialog(activity.getString(R.string.Error),
                                    activity.getString(R.string.error_saved_settings_notifications))
                                    .show(activity);
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                new LoadingDialog(activity.getString(R.string.Error),
                        activity.getString(R.string.error_saved_settings_notifications))
                        .show(activity);
                return true;
            }
        }).execute();
    }

    @Override
    public void onSettingChanged(String id, boolean successful) {
        if (successful) {
            showProgress();
            // "CAMERA_DOWN" fills the camera-down block, and any other id fills the SD-card block.
            if (id.equals("CAMERA_DOWN")) {
                populateCameraDownUi();
            } else {
                populateSdCardUi();
            }
            hideProgress();
        } else {
            hideProgress();
            // Shows an error only if no earlier error dialog is still showing, so repeated
            // failures from several callbacks do not stack dialogs.
            if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                errorDialog = new LoadingDialog(activity.getString(R.string.Error),
                        activity.getString(R.string.Alert_CouldNotConnectToServer_Message));
                errorDialog.show(activity);
            }
        }
    }

    @Override
    public void onPushSet(boolean pushEnabled) {
        // Success just hides the progress bar. Failure shows the save error unless one is already
        // visible.
        if (pushEnabled) {
            hideProgress();
        } else {
            if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                errorDialog = new LoadingDialog(activity.getString(R.string.Error),
                        activity.getString(R.string.error_saved_settings_notifications));
                errorDialog.show(activity);
            }
        }
    }

    @Override
    public void onNotificationsLoaded(boolean successful, TreeNode notificationsTree) {
        // On success, the "Notifications" child is stored through CameraManager and, if present,
        // applied to the controls. On failure, the previously cached settings are applied and a
        // connection error is shown. The progress bar is hidden in both cases.
        if (successful) {
            TreeNode notifications = notificationsTree.findChild("Notifications");
            getCameraManager().saveSettings(notifications);
            if (notifications != null) {
                loadNotificationSettings(notifications);
            }
            bandwidthToggle.setChecked(bandwidthToggle.isChecked());
        } else {
            loadNotificationSettings(getCameraManager().getSettings());
            bandwidthToggle.setChecked(bandwidthToggle.isChecked());
            if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                errorDialog = new LoadingDialog(activity.getString(R.string.Error),
                        activity.getString(R.string.Alert_CouldNotConnectToServer_Message));
                errorDialog.show(activity);
            }

        }
        hideProgress();
    }

    /**
     * Create a dialog window for displaying information regarding the connection settings
     */
    public void showConnectionInfoDialog() {

        // The dialog is shown first and sized afterwards, because its window size is set from the
        // activity's visible frame after show.
        Dialog dialog = new HelpDialog(rootView.getContext(),
                rootView.getContext().getResources().getString(R.string.Title_Connection),
                rootView.getContext().getResources().getString(R.string.ConnectionSettingsViewController_InfoText),
                rootView.getContext().getResources().getString(R.string.OK))
                .setConfirmListener(new HelpDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                    }
                });
        dialog.show();

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(
                displayRectangle);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Tablets get 35% by 45% of the visible frame and phones 80% by 50%. For example, a
        // 1080x1920 phone frame gives a 864x960 dialog.
        if (CameraManager.isTablet()) {
            lp.width = (int) (displayRectangle.width() * 0.35f);
            lp.height = (int) (displayRectangle.height() * 0.45f);
        } else {
            lp.width = (int) (displayRectangle.width() * 0.80f);
            lp.height = (int) (displayRectangle.height() * 0.50f);
        }
        dialogWindow.setAttributes(lp);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to Google Analytics under the screen name "SettingsGeneralFragment"
        // each time the fragment starts.
        com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context) getActivity());
        tracker.set("&cd", "SettingsGeneralFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onLsuSet(boolean lsuSet) {
        // On success, the current push, LSU and period controls are copied into the cached
        // settings and the progress bar is hidden. On failure, an error is shown and the
        // notifications are fetched again, so onNotificationsLoaded resets the controls to the
        // server's state.
        if (lsuSet) {
            saveSettings();
            hideProgress();
        } else {
            if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                errorDialog = new LoadingDialog(activity.getString(R.string.Error),
                        activity.getString(R.string.error_saved_settings_notifications));
                errorDialog.show(activity);
            }
            alertSettings.fetchNotifications();
        }
    }

    @Override
    public void onResume() {
        // The listeners are registered before refreshView starts the fetches, so their responses
        // reach this fragment.
        alertSettings.setNotificationsListener(this);
        alertSettings.setLsuListener(this);
        alertSettings.setSettingChangeListener(this);
        alertSettings.setPushListener(this);
        refreshView();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clears every listener, so the manager holds no reference to this fragment's callbacks
        // while it is paused.
        alertSettings.setNotificationsListener(null);
        alertSettings.setLsuListener(null);
        alertSettings.setSettingChangeListener(null);
        alertSettings.setPushListener(null);
        super.onPause();
    }
}
