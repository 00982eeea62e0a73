/*
 * Plays back a camera's recorded intervals one segment at a time, with a seek bar, previous/next
 * navigation, snapshot, audio and recording-lock controls. Arguments built by createArguments are
 * read in onCreate, or the saved state after recreation. onCreateView then builds the player and
 * both control layouts, and onResume creates the lock controller and starts playback at the seek
 * bar's position through reloadAt. The seekBar field is shared with the parent class, and
 * switchOrientationLayout swaps it between the portrait and landscape bars, carrying over max and
 * progress each time. A seek bar drag suspends player position updates and reloads the stream
 * where the drag ends; onPause frees the player resources again.
 */
package com.dalvarix.android;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.cameras.tablet.CamerasTabletFragment;
import com.dalvarix.android.dialog.ItemListDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.ui.cam.CameraPhoneView;
import com.dalvarix.android.ui.cam.SeekBarListener;
import com.dalvarix.android.utilities.PlaybackFragment;
import com.dalvarix.android.utilities.RecordingLockController;
import com.dalvarix.android.utilities.RecordingLockController.ActionListener;
import com.dalvarix.android.utilities.RecordingLockController.ErrorListener;
import com.dalvarix.android.utilities.RecordingLockController.LockAction;
import com.dalvarix.android.activity.FragmentTabsActivity.BackPressListener;
import com.dalvarix.android.ui.cam.CameraPhoneView.EOFListener;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;

/**
 * Serves as the click handler for the navigation, save, audio and play/pause buttons, and as the
 * action and error listener given to the lock controller in onResume.
 */
public class RecordFragment extends PlaybackFragment implements OnClickListener, ActionListener, ErrorListener {
	/**
	 * Audio button of the portrait controls, looked up in onCreateView.
	 */
	public ImageButton audioControlButton;

	private View topBar;
	private View portraitControls;
	private View landscapeControls;

	private SeekBarListener seekbarController;
	private FrameLayout cameraWrapper;
	private ProgressBar progressBar;
	/**
	 * When set, the next progress change goes to onSeekComplete instead of updating the labels and
	 * the lock button.
	 */
	private boolean seekPending;
	private ImageButton lockButton;

	/**
	 * Absolute start time in milliseconds at which to open playback; null means no starting point.
	 * onCreateView turns it into a seek bar offset once and then clears it.
	 */
	private Long startingPoint = (long) 0;
	/**
	 * Seek bar progress at the moment the user starts dragging.
	 */
	private int startProgress;
	/**
	 * Progress that onSeekComplete reloads at once the bar reaches it; reversed flips the
	 * direction of that comparison.
	 */
	private int seekTarget;
	private boolean reversed;
	/**
	 * Whether the current segment was incomplete before closeInterval was called on it; passed to
	 * the lock flow in onActionCancelled.
	 */
	private boolean wasOpen;

	private boolean loaded = false;
	private TextView barTitle;
	private TextView barSubtitle;
	private TextView landscapeTitle;
	private TextView landscapeSubtitle;

	/**
	 * The listener belongs to one SeekBar instance, so it is reinstalled whenever seekBar points
	 * at a different bar or a new segment is loaded, after any previous listener is removed.
	 */
	private void setupSeekListener() {
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("onStopTrackingTouch: ", String.valueOf(seekBar.getProgress()));
				// Ends the drag: re-enables position updates, forces the playing state and reloads
				// at the dropped position, so playback resumes there even if it was paused before.
				ignoreUpdates = false;
				paused = false;
				updatePlayPauseIcons();
				reloadAt(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d("onStartTrackingTouch: ", String.valueOf(seekBar.getProgress()));
				// Keeps player position updates from moving the thumb while the user drags it,
				// both through the flag and by removing the player's update listener.
				ignoreUpdates = true;
				player.setUpdateListener(null);
				startProgress = seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d("onProgressChanged: ", String.valueOf(seekBar.getProgress()));
				// A pending seek consumes this change and skips the label and lock updates below.
				if (seekPending) {
					onSeekComplete(seekBar.getProgress());
					return;
				}

				// The lock button works on absolute time, segment start plus offset: a start of
				// 1,000,000 ms and progress 15,000 give 1,015,000 ms.
				if (lockEnabled && lockController != null)
					lockController.updateLockButton(currentSegment.getStartMillis() + (long) progress);

				// Both labels get the same text; switchOrientationLayout shows only one of them,
				// depending on orientation.
				startText.setText(currentSegment.formatTimeOffset(progress));
				endText.setText(currentSegment.formatTimeOffset(progress));

				// Hides the loading spinner once the formatted offset no longer matches the end of
				// the segment's formatted start time.
				if (!currentSegment.getStartTimeFormatted().endsWith(currentSegment.formatTimeOffset(progress))) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds the fragment without a starting point, which is stored as 0 and read back as none.
	 */
	public static RecordFragment newInstance(Camera camera, ArrayList<RecordingInterval> segments, RecordingInterval currentItem, ResponseElement cursor) {
		RecordFragment f = new RecordFragment();
		f.setArguments(createArguments(camera, segments, currentItem, cursor, null));

		return f;
	}

	/**
	 * startedPoint is an absolute time in milliseconds; null is treated as no starting point.
	 */
	public static RecordFragment newInstance(Camera camera, ArrayList<RecordingInterval> segments, RecordingInterval currentItem, ResponseElement cursor, Long startedPoint) {
		RecordFragment f = new RecordFragment();
		f.setArguments(createArguments(camera, segments, currentItem, cursor, startedPoint));

		return f;
	}

	/**
	 * These keys must match the ones onCreate reads when there is no saved state; the saved-state
	 * keys are different.
	 */
	public static Bundle createArguments(Camera camera, ArrayList<RecordingInterval> segments, RecordingInterval currentItem, ResponseElement cursor, Long startedPoint) {
		Bundle b = new Bundle();

		b.putParcelable("Camera", camera);
		b.putParcelableArrayList("Record", segments);
		b.putParcelable("Interval", currentItem);
		b.putParcelable("ServerInfo", cursor);

		// A Bundle long cannot hold null, so null is stored as 0, which onCreate turns back into
		// null.
		if (startedPoint == null) {
			b.putLong("started_point", 0);
		} else {
			b.putLong("started_point", (long) startedPoint);
		}
		return b;
	}

	/**
	 * On a tablet both control sets may be present, so each is updated if found; on a phone only
	 * the set for the current orientation is touched, and both views are expected to exist.
	 */
	private void setPrevEnabled(boolean enabled) {
		if (CameraManager.isTablet()) {
			if (portraitControls != null)
				if (portraitControls.findViewById(R.id.prev) != null)
					portraitControls.findViewById(R.id.prev).setEnabled(enabled);

			if (landscapeControls != null)
				if (landscapeControls.findViewById(R.id.prev) != null)
					landscapeControls.findViewById(R.id.prev).setEnabled(enabled);

		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				portraitControls.findViewById(R.id.prev).setEnabled(enabled);
			else
				landscapeControls.findViewById(R.id.prev).setEnabled(enabled);

		}
	}

	/**
	 * Mirrors setPrevEnabled for the next button.
	 */
	private void setNextEnabled(boolean enabled) {

		if (CameraManager.isTablet()) {
			if (portraitControls != null)
				if (portraitControls.findViewById(R.id.next) != null)
					portraitControls.findViewById(R.id.next).setEnabled(enabled);

			if (landscapeControls != null)
				if (landscapeControls.findViewById(R.id.next) != null)
					landscapeControls.findViewById(R.id.next).setEnabled(enabled);

		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				portraitControls.findViewById(R.id.next).setEnabled(enabled);
			else
				landscapeControls.findViewById(R.id.next).setEnabled(enabled);
		}
	}

	/**
	 * Enables the save and audio buttons of the control set for the current orientation only.
	 */
	private void setSaveEnabled(boolean enabled) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitControls.findViewById(R.id.save).setEnabled(enabled);
			portraitControls.findViewById(R.id.audio_control_button).setEnabled(enabled);

		} else {
			landscapeControls.findViewById(R.id.save).setEnabled(enabled);
			landscapeControls.findViewById(R.id.audio_control_button_landscape).setEnabled(enabled);
		}
	}

	/**
	 * Disables previous on the first segment and next on the last; with three segments at index 2,
	 * previous stays enabled and next is disabled.
	 */
	private void updateNavigationButtons() {
		int idx = currentIndex();

		setPrevEnabled((idx == 0) ? false : true);
		if (idx != segments.size() - 1)
			setNextEnabled(true);
		else
			setNextEnabled(false);
	}

	/**
	 * offset is the step through segments, -1 for previous and 1 for next, as onClick passes them.
	 */
	private void navigateInterval(int offset) {
		int idx = currentIndex();

		// Moves only when the target stays inside the list; with three segments at index 2 and
		// offset 1, nothing is loaded.
		if (((offset < 0) && (idx > 0)) || ((offset > 0) && (idx < segments.size() - 1))) {
			currentSegment = segments.get(idx + offset);
			// wasOpen is read before closeInterval so that it reflects the segment's state before
			// closing.
			wasOpen = !currentSegment.isComplete();
			currentSegment.closeInterval();
			// The bar is reset and resized to the new segment's duration before the listener is
			// reinstalled and the stream reloads at offset 0.
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);

			seekBar.setMax((int) currentSegment.getDuration());
			setupSeekListener();

			reloadAt(0);

			// Both title sets are refreshed, so the hidden layout is current after an orientation
			// switch.
			barTitle.setText(getString(R.string.interval_pattern, currentSegment.getSeekTimeString(), currentSegment.getStartTimeFormatted(), currentSegment.getEndTimeFormatted()));
			barSubtitle.setText(cameraDevice.getName());

			landscapeTitle.setText(getString(R.string.interval_pattern, currentSegment.getSeekTimeString(), currentSegment.getStartTimeFormatted(), currentSegment.getEndTimeFormatted()));
			landscapeSubtitle.setText(cameraDevice.getName());
		}

		// Button states are derived from idx + offset, the target index, whether or not a move
		// happened.
		setPrevEnabled((idx + offset) == (0) ? false : true);
		RecordingInterval si;
		// With four segments at index 1 and offset 1, the target is 2 and 2 + 1 equals the last
		// index 3, so next stays enabled; at target 3 the final check below disables it.
		if (idx + offset + 1 == segments.size() - 1) {
			si = segments.get(segments.size() - 1);
			setNextEnabled(true);
		} else if (idx + offset + 1 > segments.size() - 1) {
			setNextEnabled(false);
		} else {
			setNextEnabled(true);
		}

		if (idx + offset == segments.size() - 1)
			setNextEnabled(false);
	}

	/**
	 * Linear search by equals that returns -1 when the current segment is not in the list; with a
	 * non-empty list that leaves both navigation buttons enabled in updateNavigationButtons.
	 */
	@Override
	public int currentIndex() {
		int i = 0;
		boolean exists = false;
		for (RecordingInterval item : segments) {
			if (currentSegment.equals(item)) {
				exists = true;
				break;
			}
			i++;
		}

		if (exists)
			return i;

		return -1;
	}

	/**
	 * Needs currentSegment, cameraDevice and segments from onCreate. Fills both title sets, starts
	 * with the portrait seek bar and places the player in cameraWrapper.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.record, container, false);

		topBar = rootView.findViewById(R.id.top_bar);

		portraitControls = rootView.findViewById(R.id.controls);
		landscapeControls = rootView.findViewById(R.id.land_controls);

		barTitle = (TextView) rootView.findViewById(R.id.bar_title);
		barSubtitle = (TextView) rootView.findViewById(R.id.bar_subtitle);
		barTitle.setText(getString(R.string.interval_pattern, currentSegment.getSeekTimeString(), currentSegment.getStartTimeFormatted(), currentSegment.getEndTimeFormatted()));
		barSubtitle.setText(cameraDevice.getName());

		landscapeTitle = (TextView) rootView.findViewById(R.id.bar_title_landscape);
		landscapeSubtitle = (TextView) rootView.findViewById(R.id.bar_subtitle_landscape);
		landscapeTitle.setText(getString(R.string.interval_pattern, currentSegment.getSeekTimeString(), currentSegment.getStartTimeFormatted(), currentSegment.getEndTimeFormatted()));
		landscapeSubtitle.setText(cameraDevice.getName());

		// The portrait bar is the first seekBar; switchOrientationLayout may swap in the landscape
		// bar later.
		seekBar = (SeekBar) portraitControls.findViewById(R.id.seekBar);
		seekBar.setMax((int) currentSegment.getDuration());

		startText = (TextView) rootView.findViewById(R.id.recordInfo);
		endText = (TextView) rootView.findViewById(R.id.recordInfoLandscape);
		audioControlButton = (ImageButton) portraitControls.findViewById(R.id.audio_control_button);

		// Turns the absolute start into an offset within the segment: a start of 1,000,000 ms and
		// a point of 1,030,000 ms give progress 30,000. onResume later starts playback from this
		// progress, and clearing the point keeps a later view creation from applying it again.
		if (startingPoint != null) {
			ignoreUpdates = false;
			int offset = startingPoint.intValue() - (int) currentSegment.getStartMillis();
			seekBar.setProgress(offset);
			startingPoint = null;
		}

		cameraWrapper = (FrameLayout) rootView.findViewById(R.id.cameraWrapper);

		// The host activity must be a FragmentTabsActivity, since its menu controller is passed to
		// the player.
		player = new CameraPhoneView(getActivity(), currentSegment.isSnapshot(), false, false, ((FragmentTabsActivity) getActivity()).getMenuController());
		player.setCamera(cameraDevice, true);

		// The player moves the seek bar through seekbarController, which switchOrientationLayout
		// points at the new bar whenever the bar is swapped.
		seekbarController = new SeekBarListener(seekBar);
		player.setSeekbarController(seekbarController);
		player.setUpdateListener(playerUpdateListener);
		player.setEOFListener(new EOFListener() {
		});

		cameraWrapper.addView(player, 0);

		progressBar = (ProgressBar) rootView.findViewById(R.id.mediaplayer_progress);

		setupSeekListener();

		// Listeners
		portraitControls.findViewById(R.id.prev).setOnClickListener(this);
		portraitControls.findViewById(R.id.next).setOnClickListener(this);
		portraitControls.findViewById(R.id.save).setOnClickListener(this);
		portraitControls.findViewById(R.id.audio_control_button).setOnClickListener(this);
		// Save and audio start enabled in the control set for the current orientation.
		setSaveEnabled(true);
		if (rootView.findViewById(R.id.fullscreen) != null)
			rootView.findViewById(R.id.fullscreen).setOnClickListener(this);

		updateNavigationButtons();

		paused = false;

		playPauseButton = (ImageButton) rootView.findViewById(R.id.button_pause_play);
		playPauseButton.setOnClickListener(this);
		playPauseButtonLandscape = (ImageButton) rootView.findViewById(R.id.button_pause_play_landscape);
		playPauseButtonLandscape.setOnClickListener(this);

		// Embedded on a tablet in a dialog or the multi-camera view, the layout starts in portrait
		// whatever the device orientation. In the multi-camera view the orientation buttons are
		// hidden; in a dialog they switch the layout in place instead of changing the activity
		// orientation.
		if ((CameraManager.isTablet() && (getParentFragment() instanceof ItemListDialog || getParentFragment() instanceof CamerasTabletFragment))) {
			switchOrientationLayout(true);

			if (getParentFragment() instanceof CamerasTabletFragment) {
				rootView.findViewById(R.id.change_to_landscape_button).setVisibility(View.GONE);
				rootView.findViewById(R.id.change_to_portrait_button).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.change_to_landscape_button).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						switchOrientationLayout(false);
					}
				});

				rootView.findViewById(R.id.change_to_portrait_button).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						switchOrientationLayout(true);
					}
				});
			}
		} else {
			// Elsewhere the layout follows the device's current orientation.
			switchOrientationLayout(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		}
		lockButton = (ImageButton) rootView.findViewById(R.id.lock_recordings_button);

		// In demo data mode the lock button only shows a not-available message; otherwise it is
		// hidden when locking is unavailable. Its controller is built in onResume.
		if (getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
			lockButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message)).show(activity);
				}
			});
		} else if (!lockEnabled) {
			lockButton.setEnabled(false);
			lockButton.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the state comes from onSaveInstanceState under its own keys, and the
		// interval is rebuilt through its TreeNode constructor rather than cast.
		if (savedInstanceState != null) {
			currentSegment = new RecordingInterval((TreeNode) savedInstanceState.getParcelable("IntervalItemStream"));
			cameraDevice = (Camera) savedInstanceState.getParcelable("CameraItemStream");
			segments = savedInstanceState.getParcelableArrayList("RecordItemStream");
			cursor = (ResponseElement) savedInstanceState.getParcelable("ServerItemStream");
			startingPoint = savedInstanceState.getLong("StartingPoint");
		} else {
			currentSegment = (RecordingInterval) getArguments().getParcelable("Interval");
			cameraDevice = (Camera) getArguments().getParcelable("Camera");
			segments = getArguments().getParcelableArrayList("Record");
			cursor = (ResponseElement) getArguments().getParcelable("ServerInfo");
			startingPoint = getArguments().getLong("started_point");
		}

		// 0 means no starting point, whether it came from createArguments or from
		// onSaveInstanceState.
		if (startingPoint == 0) {
			startingPoint = null;
		}
		this.activity = getActivity();

		// Lock availability is set here, before onCreateView reads lockEnabled to configure the
		// lock button.
		updateLockAvailability();
		((FragmentTabsActivity) getActivity()).lockDrawer();
		// Same order as in navigateInterval: openness is recorded before the interval is closed.
		wasOpen = !currentSegment.isComplete();
		currentSegment.closeInterval();
	}

	/**
	 * Picks the locking or unlocking error message according to the action that failed.
	 */
	@Override
	public void onLockError(LockAction action) {
		if (action == LockAction.LOCKING) {
			new LoadingDialog(getString(R.string.Error), getString(R.string.Error_Locking)).show(activity);
		} else {
			new LoadingDialog(getString(R.string.Error), getString(R.string.Error_UnLocking)).show(activity);
		}
	}

	/**
	 * Restarts the lock flow at the current absolute position (segment start plus progress), with
	 * the segment end as the range end; skipped until the controller and the seek bar exist.
	 */
	@Override
	public void onActionCancelled() {
		if (lockEnabled && lockController != null && seekBar != null)
			lockController.startLockFlow(String.valueOf(currentSegment.getStartMillis() + seekBar.getProgress()), wasOpen, String.valueOf(currentSegment.getEndMillis()));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports this screen to the analytics tracker as an app view each time the fragment
		// starts.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", "RecordFragment");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("CameraItemStream", cameraDevice);
		outState.putParcelable("IntervalItemStream", currentSegment);
		outState.putParcelableArrayList("RecordItemStream", segments);
		outState.putParcelable("ServerItemStream", cursor);
		// Once onCreateView has used startingPoint it is null, so 0 is saved and onCreate restores
		// no starting point.
		outState.putLong("StartingPoint", startingPoint != null ? startingPoint : 0);
	}

	@Override
	public void onClick(View v) {
		// Both play/pause buttons share one handler; the landscape prev, next and save buttons
		// reach this method through listeners set in switchOrientationLayout.
		int viewId = v.getId();
		if (viewId == R.id.prev) {
			navigateInterval(-1);
		} else if (viewId == R.id.next) {
			navigateInterval(1);
		} else if (viewId == R.id.save) {
			player.takeSnapshot(player.getStreamSnapshot());
		} else if (viewId == R.id.audio_control_button) {
			if (player.audioController != null) player.audioController.onAudioButtonClicked();
		} else if (viewId == R.id.button_pause_play) {
			togglePlayPause();
		} else if (viewId == R.id.button_pause_play_landscape) {
			togglePlayPause();
		}
	}

	/**
	 * Reloads only when the position has reached seekTarget in the seek direction. Going forward
	 * with seekTarget 5000, position 6000 reloads at 5000; reversed, position 4000 reloads and
	 * 6000 does not.
	 */
	private void onSeekComplete(int position) {
		seekPending = false;
		// Reload at the pending target once the seek bar has reached it
		boolean pastDestination = reversed ? (position < seekTarget) : (position >= seekTarget);
		if (pastDestination) {
			reloadAt(seekTarget);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a tablet inside a dialog or the multi-camera view the layout is not switched here
		if (!(CameraManager.isTablet() &&
				((getParentFragment() instanceof ItemListDialog) ||
				(getParentFragment() instanceof CamerasTabletFragment))))
			switchOrientationLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

		// In landscape, any open lock password or confirmation dialog is dismissed.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && lockController != null) {
			if (lockController.passwordInputDialog != null) {
				if (lockController.passwordInputDialog.isShowing()) {
					lockController.passwordInputDialog.dismiss();
				}
			}
			if (lockController.lockConfirmDialog != null) {
				if (lockController.lockConfirmDialog.isShowing()) {
					lockController.lockConfirmDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Shows one control set and hides the other, moves seekBar to the chosen layout's bar with its
	 * max and progress, and rebinds the player's controls and audio button to that layout.
	 */
	private void switchOrientationLayout(boolean portrait) {
		// Any running animation on either panel is cleared before its visibility is set.
		portraitControls.clearAnimation();
		portraitControls.setAnimation(null);
		landscapeControls.clearAnimation();
		landscapeControls.setAnimation(null);

		topBar.setVisibility(portrait ? View.VISIBLE : View.GONE);
		portraitControls.setVisibility(portrait ? View.VISIBLE : View.GONE);
		landscapeControls.setVisibility(!portrait ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.separator_camera).setVisibility(portrait ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.controls).setVisibility(portrait ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.portrait_controls).setVisibility(portrait ? View.VISIBLE : View.GONE);

		// Full screen mode
		if (!portrait) {
			// Landscape runs the activity fullscreen; the portrait branch clears the flag again.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Listeners
			landscapeControls.findViewById(R.id.prev).setOnClickListener(this);
			landscapeControls.findViewById(R.id.next).setOnClickListener(this);
			landscapeControls.findViewById(R.id.save).setOnClickListener(this);

			// Progress is read from the outgoing bar before seekBar is reassigned, and applied
			// after setMax so the new bar's old max does not clamp it.
			int pos = seekBar.getProgress();
			seekBar = (SeekBar) landscapeControls.findViewById(R.id.seekBar);
			seekBar.setMax((int) currentSegment.getDuration());
			seekBar.setProgress(pos);
			seekbarController.setSeekBar(seekBar);
			// Only the landscape bar is given a fresh listener here; the portrait bar keeps the
			// listener it was last given.
			setupSeekListener();
			player.bindControls(rootView.findViewById(R.id.land_controls), true, progressBar);
			attachTouchListeners(rootView);
			player.showControls();

			if(player.audioController != null)
				player.audioController.bindAudioButton(rootView.findViewById(R.id.land_controls));

			startText.setVisibility(View.GONE);
			endText.setVisibility(View.VISIBLE);

			// On a tablet inside a dialog these buttons are wired once in the view creation
			if (((CameraManager.isTablet() && (getParentFragment() instanceof ItemListDialog)) == false)) {
				rootView.findViewById(R.id.change_to_portrait_button).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				});
			}

			barTitle.setVisibility(View.GONE);
			barSubtitle.setVisibility(View.GONE);
			landscapeTitle.setVisibility(View.VISIBLE);
			landscapeSubtitle.setVisibility(View.VISIBLE);

		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			player.bindControls(rootView.findViewById(R.id.controls), false, progressBar);

			if(player.audioController != null)
				player.audioController.bindAudioButton(rootView.findViewById(R.id.controls));

			startText.setVisibility(View.VISIBLE);
			endText.setVisibility(View.GONE);

			portraitControls.findViewById(R.id.prev).setOnClickListener(this);
			portraitControls.findViewById(R.id.next).setOnClickListener(this);
			portraitControls.findViewById(R.id.save).setOnClickListener(this);

			int pos = seekBar.getProgress();
			seekBar = (SeekBar) portraitControls.findViewById(R.id.seekBar);
			seekBar.setMax((int) currentSegment.getDuration());
			seekBar.setProgress(pos);
			seekbarController.setSeekBar(seekBar);

			// On a tablet inside a dialog these buttons are wired once in the view creation
			if (((CameraManager.isTablet() && (getParentFragment() instanceof ItemListDialog)) == false)) {
				rootView.findViewById(R.id.change_to_landscape_button).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				});
			}

			barTitle.setVisibility(View.VISIBLE);
			barSubtitle.setVisibility(View.VISIBLE);
			landscapeTitle.setVisibility(View.GONE);
			landscapeSubtitle.setVisibility(View.GONE);
		}

		// The navigation buttons of the set now shown get their enabled states.
		updateNavigationButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new lock controller is built on every resume and bound to the lock button found in
		// onCreateView.
		if (lockEnabled) {
			lockController = new RecordingLockController(cameraDevice, rootView.getContext(), getCameraManager(), lockButton, getCameraManager().getFilter(), CameraManager.isTablet());
			lockController.setErrorListener((ErrorListener) this);
			lockController.setActionListener((ActionListener) this);
		}
		// Outside tablet embedding, back in landscape is consumed and asks for portrait; in
		// portrait the listener removes itself and returns false, so the activity handles back
		// normally.
		if (((CameraManager.isTablet()) && ((getParentFragment() instanceof ItemListDialog) || (getParentFragment() instanceof CamerasTabletFragment))) == false) {
			((FragmentTabsActivity) activity).setBackPressListener(new BackPressListener() {
				@Override
				public boolean consumeBackPress() {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					else {
						((FragmentTabsActivity) activity).setBackPressListener(null);
						return false;
					}
					return true;
				}
			});
			((FragmentTabsActivity) getActivity()).setSensorOrientation();
			// Applies the current configuration's layout and dialog handling again after the
			// orientation setup.
			onConfigurationChanged(getResources().getConfiguration());
		}
		// Playback starts at the seek bar's progress, which holds the starting offset on first
		// display.
		reloadAt(seekBar.getProgress());
	}

	@Override
	public void onPause() {
		// Removes the back-press listener under the same condition onResume uses to set it, then
		// frees the player through releaseResources.
		super.onPause();
		if (((CameraManager.isTablet()) && ((getParentFragment() instanceof ItemListDialog) || (getParentFragment() instanceof CamerasTabletFragment))) == false)
			((FragmentTabsActivity) activity).setBackPressListener(null);
		releaseResources();
	}

	@Override
	public void onDestroy() {
		// The update listener is detached before the parent's teardown, so the player no longer
		// calls back into this fragment.
		player.setUpdateListener(null);
		super.onDestroy();
	}

}
