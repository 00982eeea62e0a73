/*
 * Base playback screen on top of CameraFragment that holds the player view, seek bar, play/pause
 * buttons, recording segments and an optional lock controller. The paused flag drives both the
 * player and the two button icons through updatePlayPauseIcons. reloadAt restarts the player on
 * the current segment, and the update listener restarts that segment after a stream error.
 * releaseResources undoes the screen setup: it restores orientation, clears the back-press
 * listener, unlocks the drawer on phones, stops the player and detaches the lock controller
 * listeners. Most methods use player, activity and the buttons without null checks, so these must
 * be set before they run.
 */
package com.dalvarix.android.utilities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.cam.CameraPhoneView;
import com.prosegur.android.R;

import java.util.ArrayList;

public class PlaybackFragment extends CameraFragment {
	
	protected CameraManager cameraManager3 = null;
	
	protected android.support.v4.app.FragmentActivity activity;
    protected CameraPhoneView player;
    protected SeekBar seekBar;
    protected ImageButton playPauseButton;
    protected ImageButton playPauseButtonLandscape;
    protected boolean ignoreUpdates = false;
    
    protected boolean paused;
    protected Camera cameraDevice;
    
    protected ArrayList<RecordingInterval> segments;
    protected RecordingInterval currentSegment;
    protected ResponseElement cursor;
    
    protected TextView startText, endText;
    protected int savedProgress;
    
    protected View.OnTouchListener touchListener;
    protected View rootView;
    
    protected boolean lockEnabled = true;
    protected RecordingLockController lockController;
	
	
    protected void updateLockAvailability() {
    	// Locking stays available only when all of these hold: the account has the LOCK_RECORDINGS
    	// right, the boolean resource flag is false, the data mode is not demo cameras, and either
    	// no camera is set or the camera is not local-only.
    	lockEnabled = this.getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.LOCK_RECORDINGS) && !this.getCameraManager().getResources().getBoolean(R.bool.disable_lock_recording_till_version_15_8) && this.getCameraManager().dataMode != CameraListType.DEMO_CAMERAS && (cameraDevice == null || (cameraDevice != null && !cameraDevice.isLocalOnly()));
    }

    protected void releaseResources() {
    	// Reapplies the tablet/phone orientation from OrientationHelper before the rest of the
    	// teardown.
    	OrientationHelper.applyOrientation(getActivity());
		
		((FragmentTabsActivity) activity).setBackPressListener(null);
		// Only phones get the drawer unlocked; on tablets this cast and call are skipped.
		if (!CameraManager.isTablet()){ 
			((FragmentTabsActivity) getActivity()).unlockDrawer();
		}
		
		// The update listener is cleared first, so a stream-error callback cannot call
		// setStreamSource again once playback is stopped.
		player.setUpdateListener(null);
		player.stopPlayback();	
		player.pausePlayer();
		
		// The listeners are detached only when locking was enabled and a controller exists.
		if (lockEnabled && lockController != null) {
			lockController.setErrorListener(null);
			lockController.setActionListener(null);
		}
    }
    
    protected CameraPhoneView.UpdateListener playerUpdateListener = new CameraPhoneView.UpdateListener() {
		@Override
		public void onStreamError(boolean endOfStream, boolean unresponsiveStream) {
			// On any stream error, end of stream included, the current segment is reloaded at its
			// own view index; both flags are ignored.
			player.setStreamSource(currentSegment, currentSegment.getViewIndex());
		}
	};
	
	public void togglePlayPause(){
		if(!paused){
    		paused = true;
    	}else{
    		paused = false;
    	}
		
		updatePlayPauseIcons();
	}
	
	/**
	 * When paused is true, the seek bar position goes into savedProgress, player.play() runs and
	 * both buttons show the play selector; when false, player.pause() runs and both buttons show
	 * the pause selector.
	 */
	public void updatePlayPauseIcons() {
		if (paused) {
			savedProgress = seekBar.getProgress();
			
			player.play();
			
			playPauseButton.setImageResource(R.drawable.selector_play);
			playPauseButtonLandscape.setImageResource(R.drawable.selector_play);
		} else {
			player.pause();
			playPauseButton.setImageResource(R.drawable.selector_pause);
			playPauseButtonLandscape.setImageResource(R.drawable.selector_pause);
		}
	}
	
	/**
	 * Linear search by equals. It returns the position of currentSegment, or -1 when the segment
	 * is absent or the list is empty; for example, segments [A, B, C] with currentSegment equal to
	 * B give 1.
	 */
	protected int currentIndex() {
		int index = 0;
		for (RecordingInterval s : segments) {
			if (currentSegment.equals(s)) {
				return index;
			}
			index++;
		}
		return -1;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// The cast needs the application object to be a CameraManager, or it throws
    	// ClassCastException.
    	cameraManager = (CameraManager) this.getActivity().getApplication();
    }
    
    /**
     * Stops and pauses the old stream and sets the new source at scheduleIndex. It then starts
     * playing unless paused, with audio following the activity's audio access, and reattaches the
     * error-recovery listener that releaseResources clears.
     */
    public void reloadAt(int scheduleIndex) {
		player.stopPlayback();
		player.pausePlayer();
		player.setStreamSource(currentSegment, scheduleIndex);		
		player.startCamera(!paused, ((FragmentTabsActivity)activity).hasAudioAccess());
		player.setUpdateListener(playerUpdateListener);
    }
    
    protected void attachTouchListeners(View v) {    	
    	// The listener is built only once, so later calls do nothing and rootView keeps the first
    	// view passed in.
    	if (touchListener == null) {
    		touchListener = new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	// On finger up the player schedules hiding its controls; returning false in
		        	// every case leaves the touch to the view's own handling, so buttons still get
		        	// their clicks.
		        	if (event.getAction() == MotionEvent.ACTION_UP) {
		        		player.scheduleHide();
						return false;
					}
		            return false;
		        }
		    };
		    
		    rootView = v;
		    
			// Each control is optional in the layout, and ids that are not found are skipped.
			if (rootView.findViewById(R.id.prev) != null) {
				((ImageButton)rootView.findViewById(R.id.prev)).setOnTouchListener(touchListener);
			}

			if ((ImageButton) rootView.findViewById(R.id.next) != null) {
				((ImageButton)rootView.findViewById(R.id.next)).setOnTouchListener(touchListener);
			}

			if ((ImageButton) rootView.findViewById(R.id.guardtour_button_landscape) != null) {
				((ImageButton)rootView.findViewById(R.id.guardtour_button_landscape)).setOnTouchListener(touchListener);
			}

			if ((ImageButton) rootView.findViewById(R.id.button_pause_play_landscape) != null) {
				((ImageButton)rootView.findViewById(R.id.button_pause_play_landscape)).setOnTouchListener(touchListener);
			}

			if ((ImageButton) rootView.findViewById(R.id.save) != null) {
				((ImageButton)rootView.findViewById(R.id.save)).setOnTouchListener(touchListener);
			}

			if ((ImageButton) rootView.findViewById(R.id.audio_control_button_landscape) != null) {
				((ImageButton)rootView.findViewById(R.id.audio_control_button_landscape)).setOnTouchListener(touchListener);
			}

			if ((SeekBar) rootView.findViewById(R.id.seekBar) != null) {
				((SeekBar)rootView.findViewById(R.id.seekBar)).setOnTouchListener(touchListener);
			}
			
    		if ((ImageButton) rootView.findViewById(R.id.light_button) != null) {
				((ImageButton)rootView.findViewById(R.id.light_button)).setOnTouchListener(touchListener);
			}

		}
    }
}
