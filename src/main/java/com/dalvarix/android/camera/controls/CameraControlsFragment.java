/*
 * Shows the control tab for one camera. It reads the mode, camera, zone name and an optional guard
 * tour from its arguments or saved state, inflates a phone or tablet control layout, and sets up
 * the guard tour, record, save, audio and light buttons to match what the camera allows. The
 * player it controls is held in static fields set by the factory methods, so the last factory call
 * decides which player every instance attaches its controls table to. On tablets it also embeds a
 * PTZ tab as a child fragment when the camera and account allow it.
 */
package com.dalvarix.android.camera.controls;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.PtzTabFragment;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.guardtour.GuardTourButton;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.cam.CameraPhoneView;
import com.dalvarix.android.ui.cam.CameraView;
import com.welrozo.android.framework.cache.LogUtils;
import com.prosegur.android.R;

public class CameraControlsFragment extends CameraFragment {

	private String zoneName;
	public TableLayout controlsTable;
	public Context context;
	public Camera camera;
	/**
	 * Shared by every instance: newInstance overwrites it, and attachControlsTable uses it on
	 * phones.
	 */
	public static CameraPhoneView streamView;
	/**
	 * Shared by every instance: newInstanceForStream overwrites it, and attachControlsTable uses
	 * it on tablets.
	 */
	public static CameraView streamPlayer;
	public PtzTabFragment ptzFragment;
	private ImageButton guardTourButton;
	private GuardTourButton guardTour;
	private String mode;

	/**
	 * onCreate and onSaveInstanceState use these same keys, so a key renamed here must be renamed
	 * in all three places. guardTour may be null, in which case onCreateView builds its own.
	 */
	public static Bundle createArguments(String phoneMode, Camera camera, String selectedZoneName, GuardTourButton guardTour){
		Bundle arguments = new Bundle();
		arguments.putString("Mode", phoneMode);
		arguments.putParcelable("Camera", camera);
		arguments.putString("folderName", selectedZoneName);
		arguments.putParcelable("GuardTour", guardTour);

		return arguments;
	}

	/**
	 * Besides the arguments, this stores the player in the static streamView, so creating another
	 * instance rebinds the player for all of them.
	 */
	public static CameraControlsFragment newInstance(String phoneMode, Camera camera, CameraPhoneView streamPlayer,
	   String selectedZoneName, GuardTourButton guardTour){
		CameraControlsFragment cameraControlsFragment = new CameraControlsFragment();
		cameraControlsFragment.setArguments(CameraControlsFragment.createArguments(phoneMode, camera, selectedZoneName, guardTour));
		CameraControlsFragment.streamView = streamPlayer;

		return cameraControlsFragment;
	}

	/**
	 * Passes no guard tour, so onCreateView builds a new one for this instance. The player goes
	 * into the static streamPlayer.
	 */
	public static CameraControlsFragment newInstanceForStream(
	   String phoneMode, Camera camera, String selectedZoneName, CameraView streamPlayer) {

		CameraControlsFragment fragment = new CameraControlsFragment();
		fragment.setArguments(CameraControlsFragment.createArguments(phoneMode, camera, selectedZoneName, null));
		CameraControlsFragment.streamPlayer = streamPlayer;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View cameraControlView;

		// Phones and tablets use different layouts, and the later lookups of the light button and
		// the PTZ container rely on which one was inflated.
		if(!CameraManager.isTablet()){
			cameraControlView = inflater.inflate(
			   R.layout.camera_controls_tab,
			   container, false);
		}else{
			cameraControlView = inflater.inflate(R.layout.camera_controls_tablet_tab,
			   container, false);
		}

		// Look up the controlsTable
		controlsTable = (TableLayout) cameraControlView.findViewById(R.id.table_layout_controls);


		guardTourButton = (ImageButton) cameraControlView.findViewById(
		   R.id.guardtour_button);

		// On phones a guard tour passed in is reused and only its portrait button is rebound; a
		// state that arrived before this tab is applied to it at once, a later one when it comes.
		// Tablets always build a new one and refresh it at once.
		if(!CameraManager.isTablet()){
			if(guardTour != null){
				guardTour.buttonPortrait = guardTourButton;
				guardTour.applyState();
			}else{
				guardTour = new GuardTourButton(this.getCameraManager(), cameraControlView.getContext(),
				guardTourButton,
				null, camera, CameraManager.isTablet());
				guardTour.buttonPortrait = guardTourButton;
			}
		}else{
			guardTour = new GuardTourButton(this.getCameraManager(), cameraControlView.getContext(),
			guardTourButton,
			null, camera, CameraManager.isTablet());
			guardTour.refreshState();
		}

		// Attach the controlsTable to the player View
		attachControlsTable();

		// The PTZ child tab appears only when the camera can pan, tilt or zoom and the account has
		// the PTZ right. Otherwise its container is set to GONE so it takes no space.
		if(CameraManager.isTablet()){

//			Binding PTZ
			if((camera.supportsPanTilt() || camera.supportsZoom())
				&& getCameraManager().getAccountInfo()
				.getAccountRights()
				.hasRight(UserRight.PTZ_RIGHT)){

				ptzFragment = PtzTabFragment.newInstance(camera);

				// The PTZ tab is added through the child fragment manager, so it lives and dies
				// with this fragment.
				getChildFragmentManager().beginTransaction().replace(R.id.container_ptz_arrows,
			   	ptzFragment).commit();

			}else{
				cameraControlView.findViewById(R.id.container_ptz_arrows).setVisibility(View.GONE);
			}
		}else{
			// Only the phone layout has this light button.
			ImageButton btnLigths = ((ImageButton)cameraControlView.findViewById(R.id.light_buttonnn));
			btnLigths.setEnabled(true);
		}
		// Cameras with events that are not in private mode get a disabled record button and the
		// audio-off image. Private-mode cameras get a non-clickable record button with the plain
		// record background, and the save button loses its click handler. Any other camera keeps
		// the layout's defaults.
		if(camera.supportsEvents() && !camera.isPrivateMode()){
			((ImageButton)cameraControlView.findViewById(R.id.record)).setEnabled(false);
			((ImageButton)cameraControlView.findViewById(R.id.record)).setClickable(false);
			((ImageButton)cameraControlView.findViewById(R.id.audio_control_button))
			   .setImageResource(R.drawable.selector_audio_off);
		} else if(camera.isPrivateMode()) {
			((ImageButton) cameraControlView.findViewById(R.id.record)).setClickable( false );
			((ImageButton) cameraControlView.findViewById(R.id.record)).setBackground(getResources().
			   getDrawable(R.drawable.record));
			cameraControlView.findViewById(R.id.save).setOnClickListener(null);
		}
		return cameraControlView;
	}

	/**
	 * No-op when the layout has no controls table. Otherwise it attaches to the static player for
	 * the current device type when that player is set.
	 */
	public void attachControlsTable(){
		if(controlsTable != null) {
			if(!CameraManager.isTablet()){
				if(streamView != null) {
					streamView.cameraControls=controlsTable;
				}
			}else if(streamPlayer != null){
				streamPlayer.cameraControls=controlsTable;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// After a re-creation the saved state is used instead of the arguments; both carry the
		// same keys.
		if(savedInstanceState != null) {
			mode = savedInstanceState.getString("Mode");
			camera = savedInstanceState.getParcelable("Camera");
			zoneName = savedInstanceState.getString("folderName");
			guardTour = (GuardTourButton)savedInstanceState.getParcelable("GuardTour");
		}else{
			Bundle arguments = getArguments();
			mode = arguments.getString("Mode");
			camera = arguments.getParcelable("Camera");
			zoneName = arguments.getString("folderName");
			guardTour = (GuardTourButton) arguments.getParcelable("GuardTour");
		}
		// context stays null until onCreate has run.
		context = getActivity();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only a resumed fragment refreshes, so camera and guardTour have already been set by
		// onCreate and onCreateView. The refresh runs only on phones, for cameras whose
		// supports-360 value equals "yes", and only when the tab becomes visible.
		if (isResumed()) {
			LogUtils.debug("MyFragment");
			if(isVisibleToUser && camera.getSupports360().equals("yes") && !CameraManager.isTablet()
			   && guardTour !=  null){
				guardTour.refreshState();
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.i("CameraControls", String.format(
		   "onSaveInstanceState: Saving camera object %s",
		   camera));
		// The values are written under the argument keys so that onCreate reads them back the same
		// way.
		outState.putParcelable("Camera", camera);
		outState.putString("folderName", zoneName);
		outState.putString("Mode", mode);
		outState.putParcelable("GuardTour", guardTour);
	}

}
