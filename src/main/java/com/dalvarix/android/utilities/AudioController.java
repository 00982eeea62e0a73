/*
 * Keeps a per-camera audio on/off state, shows it on an image button, and asks for a legal
 * agreement before audio can be turned on for a camera whose record-audio setting is not "yes".
 * States are kept in a map from camera id to 0 (off) or 1 (on), loaded from and saved back to the
 * application's CameraManager. bindAudioButton attaches the button and calls refreshAudioState,
 * which takes the state from the map or, when there is no entry, from the camera's setting. A tap
 * sets pendingEnable so that method applies the inverse. Each change updates the drawables, the
 * optional state listener and the audioAllowed flag read by canRecordAudio.
 */
package com.dalvarix.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.ServerCallTask.ErrorHandler;
import com.dalvarix.android.utilities.ServerCallTask.ResponseListener;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.HashMap;

public class AudioController {
    /**
     * Static, so only one legal-notice dialog is open across all controllers; either button sets
     * it back to null when it closes the notice.
     */
    private static OneTextDialog settingsDialog = null;
    public AudioStateListener stateListener;
    public AudioSettingsListener listener;
    public AudioTrack audioTrack;
    private ImageButton audioButton;
    private Drawable enabledDrawable, disabledDrawable;
    private CameraManager cameraManager = null;
    private Camera cameraSettings;
    private Context context;
    private AudioManager audioManager;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * A field initializer, computed before the constructor body: the minimum buffer for 8000 Hz
     * mono 16-bit PCM. The track gets ten times this size.
     */
    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    /**
     * Maps camera id to a state code, 0 off and 1 on. It is null when audio is unsupported or the
     * manager returned no map, and refreshAudioState then creates it.
     */
    private HashMap<String, Integer> audioStates;
    /**
     * Set true by turnAudioOn and false by turnAudioOff or disallowAudio; canRecordAudio reads it.
     */
    private boolean audioAllowed = true;
    /**
     * Set by a button tap and cleared once the tap is handled, so the next refreshAudioState
     * toggles the state instead of just syncing it.
     */
    private boolean pendingEnable = false;
    private boolean alwaysShowButton = true;
    private boolean audioSettingsEnabled = true;
    private boolean audioSupported = true;
    private boolean recordingSupported;
    /**
     * Volatile: a write in showAudioButton is visible to a later bindAudioButton on any thread.
     */
    private volatile boolean buttonVisible = false;

    public AudioController(Context c, Camera cs) {
        this.context = c;
        this.cameraSettings = cs;
        this.buttonVisible = false;
        // Precondition: the context is an Activity, Service or Application whose application
        // object is a CameraManager, because the next statement reads resources from it.
        if (this.context instanceof Activity) {
            this.cameraManager = (CameraManager) ((Activity) this.context).getApplication();
        } else if (this.context instanceof Service) {
            this.cameraManager = (CameraManager) ((Service) this.context).getApplication();
        } else if (this.context instanceof Application) {
            this.cameraManager = (CameraManager) this.context;
        }
        this.audioSupported = this.cameraManager.getResources().getBoolean(R.bool.is_audio_supported);
        if (this.audioSupported) {
            // A streaming track on the music stream with a buffer of ten minimum sizes, created
            // only when the resource flag says audio is supported.
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize * 10, AudioTrack.MODE_STREAM);
            // When audio is supported, the context must be a FragmentTabsActivity for this cast.
            this.audioManager = (AudioManager) ((FragmentTabsActivity) this.context).getSystemService(Context.AUDIO_SERVICE);
            this.audioStates = this.cameraManager.getCameraVolumeAudio();
        }
        this.recordingSupported = true;
    }

    /**
     * Runs the two-argument constructor first and can only lower recordingSupported. With it
     * false, turnAudioOn falls back to turnAudioOff, so audio is never switched on.
     */
    public AudioController(Context c, Camera cs, boolean recordingSupported, boolean showButton) {
        this(c, cs);
        if (!recordingSupported) {
            this.recordingSupported = false;
        }
        this.alwaysShowButton = showButton;
    }

    /**
     * Applies a stored code as it is: 0 turns audio off, 1 goes through enableAudio, and any other
     * value changes nothing.
     */
    private void applyStateCode(int code) {
        switch (code) {
            case 0:
                turnAudioOff();
                return;
            case 1:
                enableAudio();
                return;
            default:
                return;
        }
    }

    private void setAudioAllowed(boolean allowedInput) {
        if (allowedInput) {
            this.audioAllowed = true;
        } else {
            this.audioAllowed = false;
        }
    }

    // Applies the inverse of the stored state, used when the user taps the audio button.
    private void handlePendingState(int code) {
        this.pendingEnable = false;
        switch (code) {
            case 0:
                enableAudio();
                return;
            case 1:
                turnAudioOff();
                return;
            default:
                return;
        }
    }

    public void onAudioButtonClicked() {
        // Allowed when the account has the audio right or the app is in demo mode. Otherwise a
        // dialog with the no-rights audio message is shown and no state changes.
        if (!(!this.cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.AUDIO_RIGHTS) ? this.cameraManager.dataMode == CameraListType.DEMO_CAMERAS : true)) {
            new LoadingDialog(this.context.getString(R.string.Alert_ZoneContainsCameras_Title), this.context.getString(R.string.NoRights_Audio)).show(this.context);
        } else {
            // Marks the refresh as a tap, so refreshAudioState toggles the stored state or opens
            // the legal notice.
            this.pendingEnable = true;
            refreshAudioState();
        }
    }

    /**
     * Turns audio on only while general audio settings are enabled; otherwise it tells the user
     * and forces the off state.
     */
    private void enableAudio() {
        if (this.audioSettingsEnabled) {
            turnAudioOn();
            return;
        }
        showAudioDisabledToast();
        turnAudioOff();
    }

    private void showAudioDisabledToast() {
        Toast.makeText(this.context, this.context.getResources().getString(R.string.audio_general_settings_disabled), 0).show();
    }

    private void showLegalNotice() {
        // Demo mode gets a feature-not-available message instead of the agreement.
        if (this.cameraManager.dataMode == CameraListType.DEMO_CAMERAS) {
            new LoadingDialog(this.context.getString(R.string.demo_message_title), this.context.getString(R.string.Alert_FeatureNotAvailable_Message)).show(this.context);
        } else if (settingsDialog == null || !settingsDialog.isShowing()) {
            settingsDialog = new OneTextDialog((FragmentTabsActivity) this.context, this.context.getString(R.string.AudioRecordingLegalNoticeTitle), this.context.getString(R.string.audio_settings_enable), this.context.getString(R.string.DontRecordAudio), this.context.getString(R.string.Agree));
            settingsDialog.setOkListener(new OneTextDialog.OkListener() {
                public void onOk() {
                    AudioController.settingsDialog.dismiss();
                    AudioController.settingsDialog = null;
                    AudioController.this.sendAudioAgreement();
                }
            });
            settingsDialog.setCancelListener(new OneTextDialog.CancelListener() {
                public void onCancel() {
                    AudioController.settingsDialog.dismiss();
                    AudioController.settingsDialog = null;
                }
            });
            AudioController.settingsDialog.show();
            // Applied after show(); width and height -1 are MATCH_PARENT, so the notice fills the
            // window in both directions.
            WindowManager.LayoutParams wmlp2 = new WindowManager.LayoutParams();
            Window window2 = AudioController.settingsDialog.getWindow();
            wmlp2.copyFrom(window2.getAttributes());
            wmlp2.width = -1;
            wmlp2.height = -1;
            window2.setAttributes(wmlp2);
        }
    }

    private void sendAudioAgreement() {
        try {
            // Works on a copy of the user params, so the added acceptance keys and camera id leave
            // the manager's map unchanged.
            HashMap<String, String> params = new HashMap(this.cameraManager.getUserParams());
            params.put("record_audio", "yes");
            params.put("camera_id", this.cameraSettings.getId());
            params.put("audio_legal_agreement_accepted", "yes");
            // The task's own dialogs are suppressed; the listener and error handler below show
            // this feature's messages instead.
            new ServerCallTask(this.context, "api/camera/", "setCameraDetails", params, null).setSuppressDialogs(true).setResponseListener(new ResponseListener() {
                public void onResponse(Response response, ResponseStatus s1) {
                    if (response.getCode() == 200) {
                        // Success needs both HTTP 200 and an Ok child; if either is missing, the
                        // audio settings message is shown and nothing is stored.
                        if (s1.asElement().findChild("Ok") != null) {
                            AudioController.this.cameraSettings.hasFeature("RecordAudio", "yes");
                            AudioController.this.audioStates.remove(AudioController.this.cameraSettings.getId());
                            // Stores on (1) and clears pendingEnable before refreshing, so the
                            // refresh applies the stored state instead of toggling it back off.
                            AudioController.this.audioStates.put(AudioController.this.cameraSettings.getId(), Integer.valueOf(1));
                            AudioController.this.pendingEnable = false;
                            AudioController.this.refreshAudioState();
                            if (AudioController.this.listener != null) {
                                AudioController.this.listener.onSettingsChanged();
                                return;
                            }
                            return;
                        }
                        new LoadingDialog(AudioController.this.context.getString(R.string.audio_settings), AudioController.this.context.getString(R.string.audio_settings)).show(AudioController.this.context);
                        return;
                    }
                    new LoadingDialog(AudioController.this.context.getString(R.string.audio_settings), AudioController.this.context.getString(R.string.audio_settings)).show(AudioController.this.context);
                }
            }).setErrorHandler(new ErrorHandler() {
                public boolean handle(ResponseStatus status) {
                    new LoadingDialog(AudioController.this.context.getString(R.string.audio_settings), AudioController.this.context.getString(R.string.AudioRecordingLegalNoticeText)).show(AudioController.this.context);
                    return true;
                }
            }).execute(new Void[0]);
        } catch (Exception e) {
            // Exceptions thrown while building or starting the call show the legal notice text and
            // are logged.
            new LoadingDialog(this.context.getString(R.string.audio_settings), this.context.getString(R.string.AudioRecordingLegalNoticeText)).show(this.context);
            LogUtils.errorWithCause("Failed to update audio record", e);
        }
    }

    /**
     * Records visibility even when no button is bound, so a later bindAudioButton shows the
     * button.
     */
    public void showAudioButton() {
        this.buttonVisible = true;
        if (this.audioButton != null) {
            this.audioButton.setVisibility(View.VISIBLE);
        }
    }

    public void bindAudioButton(View view) {
        // Nothing happens for a null view or when audio is unsupported. For any other view the
        // state is refreshed, even if the camera has no audio or is unavailable.
        if (view != null && this.audioSupported) {
            if (this.cameraSettings.hasAudioOnCamera()) {
                if (this.cameraSettings.isAvailable()) {
                    // Drops the previous button before looking up this view's button.
                    this.audioButton = null;
                    // The portrait id is tried first; the landscape id is used only when the
                    // portrait one is absent, each with its matching drawables.
                    ImageButton audioButton = (ImageButton) view.findViewById(R.id.audio_control_button);
                    ImageButton audioLButton = (ImageButton) view.findViewById(R.id.audio_control_button_landscape);
                    if (audioButton != null) {
                        this.audioButton = audioButton;
                        this.enabledDrawable = this.context.getResources().getDrawable(R.drawable.selector_audio_on);
                        this.disabledDrawable = this.context.getResources().getDrawable(R.drawable.selector_audio_off);
                    } else if (audioLButton != null) {
                        this.audioButton = audioLButton;
                        this.enabledDrawable = this.context.getResources().getDrawable(R.drawable.selector_audio_on_landscape);
                        this.disabledDrawable = this.context.getResources().getDrawable(R.drawable.selector_audio_off_landscape);
                    }
                    if (this.audioButton != null) {
                        // Starts hidden and becomes visible only if showAudioButton ran or the
                        // controller always shows its button.
                        this.audioButton.setVisibility(View.GONE);
                        if (this.buttonVisible || this.alwaysShowButton) {
                            this.audioButton.setVisibility(View.VISIBLE);
                        }
                        this.audioButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AudioController.this.onAudioButtonClicked();
                            }
                        });
                    }
                }
            }
            refreshAudioState();
        }
    }

    public void setStateListener(AudioStateListener l) {
        this.stateListener = l;
    }

    public void setToggleListener(AudioSettingsListener l) {
        this.listener = l;
    }

    /**
     * Example: with the setting "yes", a stored 1 and a tap, pendingEnable is true, so
     * handlePendingState(1) calls turnAudioOff and stores 0. Without the tap, applyStateCode(1)
     * keeps audio on.
     */
    public void refreshAudioState() {
        if (this.audioSupported) {
            // With no map or no stored entry, the camera's own record-audio setting decides, and
            // the on/off call below can store the first entry.
            if (this.audioStates == null) {
                this.audioStates = new HashMap();
                if (this.cameraSettings.getRecordAudio().equals("yes")) {
                    enableAudio();
                } else {
                    turnAudioOff();
                }
            } else if (this.audioStates.get(this.cameraSettings.getId()) == null) {
                if (this.cameraSettings.getRecordAudio().equals("yes")) {
                    enableAudio();
                } else {
                    turnAudioOff();
                }
            } else if (this.cameraSettings.getRecordAudio().equals("yes")) {
                if (!this.pendingEnable) {
                    applyStateCode(((Integer) this.audioStates.get(this.cameraSettings.getId())).intValue());
                } else {
                    handlePendingState(((Integer) this.audioStates.get(this.cameraSettings.getId())).intValue());
                }
            } else {
                // With the setting not "yes", audio is forced off. A tap then opens the legal
                // notice when the button is always shown, or a toast otherwise.
                turnAudioOff();
                if (this.pendingEnable) {
                    this.pendingEnable = false;
                    if (this.audioSettingsEnabled && this.alwaysShowButton) {
                        showLegalNotice();
                    } else {
                        showAudioDisabledToast();
                    }
                }
            }
        }
    }

    /**
     * Passes false to the state listener, saves code 1 for this camera with the session info and
     * allows recording. Without recording support it falls back to turnAudioOff.
     */
    public void turnAudioOn() {
        if (this.recordingSupported) {
            if (this.audioButton != null) {
                this.audioButton.setImageDrawable(this.enabledDrawable);
                this.audioButton.setEnabled(true);
            }
            if (this.stateListener != null) {
                this.stateListener.onStateChanged(false);
            }
            this.audioStates.remove(this.cameraSettings.getId());
            this.audioStates.put(this.cameraSettings.getId(), Integer.valueOf(1));
            this.cameraManager.saveCameraVolumeAudio(this.audioStates, this.cameraManager.getSessionInfo());
            setAudioAllowed(true);
            return;
        }
        turnAudioOff();
    }

    /**
     * Shows the off drawable and passes true to the state listener in every case.
     */
    public void turnAudioOff() {
        if (this.audioButton != null) {
            this.audioButton.setImageDrawable(this.disabledDrawable);
        }
        if (this.stateListener != null) {
            this.stateListener.onStateChanged(true);
        }
        // The condition reduces to: the button is not always shown and the setting is not "yes".
        // Then the button is only disabled, no code is stored and audioAllowed keeps its value.
        // Otherwise the button stays enabled, 0 is saved and audioAllowed becomes false.
        if (!this.alwaysShowButton && (this.alwaysShowButton || !this.cameraSettings.getRecordAudio().equals("yes"))) {
            if (this.audioButton != null) {
                this.audioButton.setEnabled(false);
            }
        } else {
            if (this.audioButton != null) {
                this.audioButton.setEnabled(true);
            }
            this.audioStates.remove(this.cameraSettings.getId());
            this.audioStates.put(this.cameraSettings.getId(), Integer.valueOf(0));
            this.cameraManager.saveCameraVolumeAudio(this.audioStates, this.cameraManager.getSessionInfo());
            setAudioAllowed(false);
        }
    }

    /**
     * True when audio is allowed and the account has the audio right; otherwise the result is
     * whether the app is in demo mode, so demo mode always gives true.
     */
    public boolean canRecordAudio() {
        return (!this.audioAllowed || !this.cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.AUDIO_RIGHTS)) ? this.cameraManager.dataMode == CameraListType.DEMO_CAMERAS : true;
    }

    /**
     * After this, state changes update only the map, the listener and the flags, not any view.
     */
    public void releaseButton() {
        this.audioButton = null;
    }

    /**
     * Leaves the button and the stored state untouched; the next turnAudioOn sets the flag back to
     * true.
     */
    public void disallowAudio() {
        this.audioAllowed = false;
    }

    public interface AudioSettingsListener {
        void onSettingsChanged();
    }

    public interface AudioStateListener {
        /**
         * z is true when audio was turned off and false when it was turned on.
         */
        void onStateChanged(boolean z);
    }
}
