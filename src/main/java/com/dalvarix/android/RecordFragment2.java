/*
 * Plays back one recorded interval of a camera inside a tab activity, with a seek bar, snapshot
 * saving, stepping to the neighbouring interval and an optional recording-lock button. newInstance
 * and createArguments pack the camera, the interval list, the starting interval, the server info
 * and the list row into the arguments. onCreate reads them back, and onCreateView builds the views
 * and the player and starts in the portrait layout. onResume creates the lock controller and
 * reloads the stream, and onPause and onStop release it. The hosting list and camera layout are
 * held in static fields, so every instance shares the ones from the latest createArguments call.
 */
package com.dalvarix.android;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.ui.cam.CameraPhoneView;
import com.dalvarix.android.ui.cam.SeekBarListener;
import com.dalvarix.android.utilities.PlaybackFragment;
import com.dalvarix.android.utilities.RecordingLockController;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;

public class RecordFragment2 extends PlaybackFragment implements View.OnClickListener, RecordingLockController.ActionListener, RecordingLockController.ErrorListener {
	/**
	 * Bundle key for the list row index; createArguments writes it and onCreate reads it into
	 * position.
	 */
	public static String positionKey = "position";
	private TextView titleView, subtitleView, landscapeTitleView, landscapeSubtitleView;
	private View rootView2;
	private View topBar, controlsView, landControlsView;
	public int position;
	/**
	 * Static, so it is shared by every instance; updateNavigation and onClick index into it with
	 * position and cast its rows to IntervalFragment.IntervalItem.
	 */
	public static ListView listView;
	private FrameLayout cameraWrapper;
	/**
	 * Its visibility is the orientation flag used by the rotate buttons and the back-press
	 * handler: GONE means the landscape controls are showing, VISIBLE means portrait.
	 */
	private static RelativeLayout cameraLayout;
	private SeekBarListener seekBarController;
	private ProgressBar progressBar;
	private ImageButton lockButton;
	/**
	 * True when the current segment was incomplete before closeInterval ran; onActionCancelled
	 * passes it to the lock flow.
	 */
	private boolean wasOpen;
	
	/**
	 * Stops and pauses the player, then restarts the current segment at the seek bar's progress,
	 * so playback resumes at the same offset after the controls are rebound.
	 */
	private void resetPlayerView(){
		player.stopPlayback();
		player.pausePlayer();
		player.setStreamSource(currentSegment, seekBar.getProgress());
		player.startCamera(true, ((FragmentTabsActivity) activity).hasAudioAccess());	
	}
	
	/**
	 * Besides building the arguments, this overwrites the static layout and list through
	 * createArguments.
	 */
	public static RecordFragment2 newInstance(Camera camera, ArrayList<RecordingInterval> recording, RecordingInterval interval,ResponseElement server,RelativeLayout layout,ListView list,int position) {
	    RecordFragment2 newFragment = new RecordFragment2();
		newFragment.setArguments(createArguments(camera, recording, interval,server,layout ,list,position));
	    return newFragment;
	}
	
    /**
     * False switches to the landscape control set and true to the portrait one. Each branch
     * re-attaches prev, next and save to that set's buttons, makes that set's seek bar current and
     * rebinds the player's controls to it. In the portrait branch resetPlayerView runs before
     * seekBar is reassigned, so the offset comes from the landscape seek bar.
     */
    private void setFullscreen(final boolean fullscreen) {
        if (!fullscreen) {
            // Sets window flag 1024 while in landscape; the portrait branch clears it again.
            getActivity().getWindow().setFlags(1024, 1024);
            getActivity().getWindow().addFlags(1024);
            rootView2.findViewById(R.id.land_controls).clearAnimation();
            rootView2.findViewById(R.id.land_controls).setAnimation(null);
            landControlsView.findViewById(R.id.prev).setOnClickListener(this);
    		landControlsView.findViewById(R.id.next).setOnClickListener(this);
    		landControlsView.findViewById(R.id.save).setOnClickListener(this);
			seekBar = (SeekBar) landControlsView.findViewById(R.id.seekBar);
			seekBar.setMax((int)currentSegment.getDuration());
			seekBarController.setSeekBar(seekBar);
			setupSeekBar();
			player.bindControls(rootView2.findViewById(R.id.land_controls), true,progressBar);
			attachTouchListeners(rootView2);
	        player.showControls();
	        resetPlayerView();
            startText.setVisibility(View.GONE);
            endText.setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.separator_camera).setVisibility(View.GONE);
            rootView2.findViewById(R.id.controls).setVisibility(View.GONE);
            rootView2.findViewById(R.id.portrait_controls).setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            landscapeTitleView.setVisibility(View.VISIBLE);
            landscapeSubtitleView.setVisibility(View.VISIBLE);
        } else {
            getActivity().getWindow().clearFlags(1024);
            getActivity().getWindow().clearFlags(1024);
            rootView2.findViewById(R.id.separator_camera).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.controls).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.portrait_controls).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.controls).clearAnimation();
            rootView2.findViewById(R.id.controls).setAnimation(null);
            rootView2.findViewById(R.id.land_controls).clearAnimation();
            rootView2.findViewById(R.id.land_controls).setAnimation(null);
            player.bindControls(rootView2.findViewById(R.id.controls), false,progressBar);
            resetPlayerView();
            startText.setVisibility(View.VISIBLE);
            endText.setVisibility(View.GONE);
    		controlsView.findViewById(R.id.prev).setOnClickListener(this);
    		controlsView.findViewById(R.id.next).setOnClickListener(this);
    		controlsView.findViewById(R.id.save).setOnClickListener(this);
    		seekBar = (SeekBar) controlsView.findViewById(R.id.seekBar);
    		seekBar.setMax((int)currentSegment.getDuration());
    		seekBarController.setSeekBar(seekBar);
    		titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            landscapeTitleView.setVisibility(View.GONE);
            landscapeSubtitleView.setVisibility(View.GONE);
        }
        // The top bar and portrait controls show only for true, and the landscape controls only
        // for false.
        topBar.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        controlsView.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        landControlsView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // The player fills its wrapper in both layouts.
        player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * Removes the old listener before installing a new one bound to whichever seekBar is current;
     * it is called again whenever the seek bar changes or the segment changes.
     */
    private void setupSeekBar() {
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d("onProgressChanged: ",  String.valueOf(seekBar.getProgress()));
	            new DateFormat();
	            // Display seeked time in UI
	            startText.setText(currentSegment.formatTimeOffset(progress));
	            endText.setText(currentSegment.formatTimeOffset(progress));

	            // Hides the loading indicator once the formatted offset no longer matches the end
	            // of the segment's start time, that is, once playback has moved off the start.
	            if (!currentSegment.getStartTimeFormatted().endsWith(currentSegment.formatTimeOffset(progress))) {
	                progressBar.setVisibility(View.GONE);
	            }
	            // The lock button gets an absolute time: a start of 1,000,000 plus progress 5,000
	            // gives 1,005,000, so progress is treated as a millisecond offset.
	            if (lockEnabled && lockController != null) {
	                lockController.updateLockButton(Long.valueOf(currentSegment.getStartMillis() + progress));
	            }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d("onStartTrackingTouch: ", String.valueOf(seekBar.getProgress()));
	            // While the thumb is being dragged, player position reports are ignored and the
	            // update listener is detached, so the thumb does not jump back.
	            ignoreUpdates = true;
	            player.setUpdateListener(null);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("onStopTrackingTouch: ", String.valueOf(seekBar.getProgress()));
                // On release, playback is marked as running and the stream reloads at the chosen
                // offset.
                ignoreUpdates = false;
                paused = false;
                updatePlayPauseIcons();
                reloadAt(seekBar.getProgress());
			}
		});
	}
    /**
     * Prev is disabled only on the last row, for example at position 4 of 5 rows. Next is disabled
     * only when the row above has no recording and is row 0. position must be at least 1 so that
     * the row above exists.
     */
    private void updateNavigation(){
    	if(position+1==listView.getCount()){
    		setPrevEnabled(false);
    	}else{
    		setPrevEnabled(true);
    	}
    	
    	if(((IntervalFragment.IntervalItem)listView.getItemAtPosition(position-1)).recording==null && position-1==0){
    		setNextEnabled(false);
    	}else if(((IntervalFragment.IntervalItem)listView.getItemAtPosition(position-1)).recording!=null){
    		setNextEnabled(true);
    	}else{
    		setNextEnabled(true);
    	}
    }
    
    /**
     * Views are not Parcelable, so the layout and list go into static fields instead of the
     * Bundle; each call replaces them for all instances.
     */
    public static Bundle createArguments(Camera camera,ArrayList<RecordingInterval> recording, RecordingInterval interval,ResponseElement server, RelativeLayout layout,ListView list, int posi) {
	    Bundle args = new Bundle();
	    args.putParcelable("Camera", camera);
	    args.putParcelableArrayList("Record", recording);
	    args.putParcelable("Interval", interval);
	    args.putParcelable("ServerInfo", server);
	    args.putInt(positionKey, posi);
	    cameraLayout = layout;
	    listView = list;
	    return args;
	}
    
    /**
     * Takes -1 or +1. The bounds test keeps index+where inside segments: with 3 segments at index
     * 2, a call with +1 does nothing.
     */
    private void moveToInterval(int where) {
        int index = currentIndex();
        if (where < 0 && index > 0 || where > 0 && index < segments.size() - 1) {
			currentSegment = segments.get(index + where);
			// wasOpen is captured before closeInterval, matching onCreate.
			wasOpen = !currentSegment.isComplete();
			currentSegment.closeInterval();
			// Resets both progress values and the maximum for the new duration before reloading
			// from offset 0.
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);
			seekBar.setMax((int)currentSegment.getDuration());
			setupSeekBar();
			reloadAt(0);
			titleView.setText(getString(R.string.interval_pattern,currentSegment.getSeekTimeString(),currentSegment.getStartTimeFormatted(),currentSegment.getEndTimeFormatted()));
			subtitleView.setText(cameraDevice.getName());
			landscapeTitleView.setText(getString(R.string.interval_pattern,currentSegment.getSeekTimeString(),currentSegment.getStartTimeFormatted(),currentSegment.getEndTimeFormatted()));
			landscapeSubtitleView.setText(cameraDevice.getName());
        }
    }
    
    /**
     * Both control sets change together, so the state survives an orientation switch.
     */
    private void setPrevEnabled(boolean enabled) {
        controlsView.findViewById(R.id.prev).setEnabled(enabled);
        landControlsView.findViewById(R.id.prev).setEnabled(enabled);
    }

    private void setNextEnabled(boolean enabled) {
        controlsView.findViewById(R.id.next).setEnabled(enabled);
        landControlsView.findViewById(R.id.next).setEnabled(enabled);        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on onCreate having already set currentSegment and cameraDevice.
		this.rootView2 = inflater.inflate(R.layout.record, container, false);
		topBar = rootView2.findViewById(R.id.top_bar);
		controlsView = rootView2.findViewById(R.id.controls);
		landControlsView=rootView2.findViewById(R.id.land_controls);
        titleView = (TextView) rootView2.findViewById(R.id.bar_title);
        subtitleView = (TextView) rootView2.findViewById(R.id.bar_subtitle);
        titleView.setText(getString(R.string.interval_pattern,currentSegment.getSeekTimeString(),currentSegment.getStartTimeFormatted(),currentSegment.getEndTimeFormatted()));
        subtitleView.setText(cameraDevice.getName());
        landscapeTitleView = (TextView) rootView2.findViewById(R.id.bar_title_landscape);
        landscapeSubtitleView = (TextView) rootView2.findViewById(R.id.bar_subtitle_landscape);
        landscapeTitleView.setText(getString(R.string.interval_pattern,currentSegment.getSeekTimeString(),currentSegment.getStartTimeFormatted(),currentSegment.getEndTimeFormatted()));
        landscapeSubtitleView.setText(cameraDevice.getName());
		seekBar = (SeekBar) controlsView.findViewById(R.id.seekBar);
		seekBar.setMax((int)currentSegment.getDuration());
		startText = (TextView) rootView2.findViewById(R.id.recordInfo);
		endText = (TextView) rootView2.findViewById(R.id.recordInfoLandscape);
		cameraWrapper=(FrameLayout)rootView2.findViewById(R.id.cameraWrapper);
		player = new CameraPhoneView(getActivity(), currentSegment.isSnapshot(), false, false,((FragmentTabsActivity) getActivity()).getMenuController());
		player.setCamera(cameraDevice, true);
		seekBarController=new SeekBarListener(seekBar);
		player.setSeekbarController(seekBarController);
		player.setEOFListener(new CameraPhoneView.EOFListener() {});
		// Index 0 places the player below the wrapper's other children, so the overlays drawn
		// later stay on top.
		cameraWrapper.addView(player,0);
		progressBar=(ProgressBar)rootView2.findViewById(R.id.mediaplayer_progress);
		setupSeekBar();
		controlsView.findViewById(R.id.prev).setOnClickListener(this);
		controlsView.findViewById(R.id.next).setOnClickListener(this);
		controlsView.findViewById(R.id.save).setOnClickListener(this);
		if(rootView2.findViewById(R.id.fullscreen)!=null){
			rootView2.findViewById(R.id.fullscreen).setOnClickListener(this);
		}       
        // Needs the static listView from createArguments.
        updateNavigation();
        paused = false;
		playPauseButton = (ImageButton) rootView2.findViewById(R.id.button_pause_play);
		playPauseButton.setOnClickListener(this); 
		playPauseButtonLandscape =  (ImageButton) rootView2.findViewById(R.id.button_pause_play_landscape);
        playPauseButtonLandscape.setOnClickListener(this);
		// Starts in the portrait layout.
		setFullscreen(true);
		rootView2.findViewById(R.id.change_to_landscape_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when portrait is showing, so a repeated tap does not re-run the
				// switch; the portrait button below mirrors this check.
				if(cameraLayout.getVisibility()==View.VISIBLE){
					cameraLayout.setVisibility(View.GONE);
					setFullscreen(false);
				}
			}
		});
		rootView2.findViewById(R.id.change_to_portrait_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cameraLayout.getVisibility()==View.GONE){
					cameraLayout.setVisibility(View.VISIBLE);
					setFullscreen(true);
				}
			}
		});

        lockButton = (ImageButton) rootView2.findViewById(R.id.lock_recordings_button);
        // In demo mode the lock button only shows a "feature not available" message
        if (getCameraManager().dataMode == CameraListType.DEMO_CAMERAS){
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message)).show(activity);
                }
            });
        } else {
            // When locking is off the button is hidden; when it is on, onResume wires it up
            // through RecordingLockController.
            if (!lockEnabled) {
                lockButton.setEnabled(false);
                lockButton.setVisibility(View.GONE);
            }
        }
		return this.rootView2;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		currentSegment = getArguments().getParcelable("Interval");
		cameraDevice = getArguments().getParcelable("Camera");
		// The arguments' list is copied before it is reversed, so the list in the arguments keeps
		// its order.
		segments = new ArrayList<RecordingInterval>(getArguments().<RecordingInterval>getParcelableArrayList("Record"));
		cursor = getArguments().getParcelable("ServerInfo");
		position = getArguments().getInt(positionKey);
		Collections.reverse(segments);
		activity = getActivity();
        updateLockAvailability();
        ((FragmentTabsActivity) activity).setBackPressListener(new FragmentTabsActivity.BackPressListener(){
            @Override
            public boolean consumeBackPress(){
                boolean result;
                if(cameraLayout.getVisibility()==View.GONE){
    				cameraLayout.setVisibility(View.VISIBLE);
    				setFullscreen(true);
    				result = true;
    			} else {
                    ((FragmentTabsActivity) activity).setBackPressListener(null);
                    result = false;
    			}
                return result;
            }
        });
		wasOpen = !currentSegment.isComplete();
		currentSegment.closeInterval();
    }
	@Override
	public void onLockError(RecordingLockController.LockAction lockAction) {
        // The error message depends on whether locking or unlocking failed.
        if (lockAction == RecordingLockController.LockAction.LOCKING) {
            new LoadingDialog(getString(R.string.Error),getString(R.string.Error_Locking)).show(activity);
        } else {
            new LoadingDialog(getString(R.string.Error),getString(R.string.Error_UnLocking)).show(activity);
        }
	}
	@Override
	public void onActionCancelled() {
		// Restarts the lock flow at the current absolute position, with the wasOpen state and the
		// segment's end time passed as strings. It does nothing until the lock controller and seek
		// bar exist.
		if (this.lockEnabled && this.lockController != null && this.seekBar != null) {
            this.lockController.startLockFlow(String.valueOf(this.currentSegment.getStartMillis() + this.seekBar.getProgress()), this.wasOpen, String.valueOf(this.currentSegment.getEndMillis()));
        }
		
	}
	public void releaseCamera(){
		// Playback is only stopped and paused here; the null check covers calls made before
		// onCreateView created the player.
		if(player!=null){
			player.stopPlayback();
			player.pausePlayer();
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context) getActivity());
        // Reports a screen view to analytics under a fixed screen name.
        tracker.set("&cd","RecordFragmentTablet");
        tracker.send(MapBuilder.createAppView().build());
    }
    
    @Override
	public void onStop() {
		// Releases on stop as well as on pause.
		releaseResources();
		super.onStop();
	}
    
	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		if(viewId == R.id.next){
			// Next steps to the lower segment index and moves up one list row, skipping at most
			// one row of type 1: from position 5, with row 4 of type 1, it lands on 3.
			moveToInterval(-1);
			position--;
			// rows of type 1 are skipped
			if(((IntervalFragment.IntervalItem)listView.getItemAtPosition(position)).type==1){
				position--;
			}
			listView.setItemChecked(position, true);
			listView.smoothScrollToPosition(position-1);
			listView.setSelection(position);
			updateNavigation();
		}
		else if(viewId == R.id.prev){
			// Prev is the reverse: a higher segment index and a lower list row, again skipping one
			// row of type 1.
			moveToInterval(1);
			position++;
			if(((IntervalFragment.IntervalItem)listView.getItemAtPosition(position)).type==1){
				position++;
			}
			listView.setItemChecked(position, true);
			listView.smoothScrollToPosition(position);
			listView.setSelection(position);
			updateNavigation();
		}
		else if(viewId == R.id.fullscreen){

		}		
		else if(viewId == R.id.save){
			// Saves the player's current stream snapshot.
			player.takeSnapshot(player.getStreamSnapshot());
		}
		else if(viewId == R.id.button_pause_play){
			togglePlayPause();	
		}
		else if(viewId == R.id.button_pause_play_landscape){
			togglePlayPause();
			
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (lockEnabled) {
            // A new controller is built on every resume around the same lockButton, with this
            // fragment as its error and action listener.
            this.lockController = new RecordingLockController(cameraDevice, rootView2.getContext(), getCameraManager(), this.lockButton, getCameraManager().getFilter(), CameraManager.isTablet());
            lockController.setErrorListener(this);
            lockController.setActionListener(this);
        }
        // Restarts the stream at the current offset after onPause released it.
        reloadAt(seekBar.getProgress());
    }
	@Override
    public void onPause() {
		// Playback resources are released on pause; onResume reloads them.
		releaseResources();
        super.onPause();
    }
}
