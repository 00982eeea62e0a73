/*
 * Shows one camera's live player above a pager of tab fragments, and switches between a portrait
 * layout (top bar and pager) and a full-screen landscape layout (overlay controls). onCreateView
 * builds the player, the shared guard tour button and the tab list, then lays out the view for the
 * current orientation. createFragments fixes the tab order, with the controls tab always first,
 * and both applyOrientation and onControlsChanged depend on that order. While the fragment is
 * resumed, the stream runs, the player reports control visibility through onControlsChanged, and a
 * back-press listener on the host activity decides what back does.
 */
package com.dalvarix.android.camera.controls;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.IntervalsFragment;
import com.dalvarix.android.PresetFragment;
import com.dalvarix.android.PtzTabFragment;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.CameraPagerAdapter;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.guardtour.GuardTourButton;
import com.dalvarix.android.guardtour.VideoModeFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.CustomDotsIndicatorView;
import com.dalvarix.android.ui.cam.CameraPhoneView;
import com.dalvarix.android.utilities.ActivityUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the player's listener so that showing or hiding the player's controls also turns the
 * tabs' own inputs on or off.
 */
public class CameraTabsFragment extends CameraFragment implements
   CameraPhoneView.UpdatingCameraControlsListener {

    private RelativeLayout cameraWrapper;
    private ImageButton recordButton;
    private ImageButton ioButton;
    public LinearLayout arrowsLayout;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView landscapeTitleView;
    private TextView subtitleView;
    private FragmentActivity activity;
    private CameraPhoneView cameraView;
    protected List<CameraFragment> fragments;
    private View topBar;
    private View landControls;
    private CustomDotsIndicatorView dotsIndicator;
    private CameraPagerAdapter pagerAdapter;
    private PortraitListener portraitListener;
    private View rootView;
    /**
     * Built on first use by setupTouchListeners and reused for the buttons of later layouts.
     */
    private View.OnTouchListener touchListener = null;
    private ImageButton guardTourButtonLandscape;
    /**
     * Static and public, so every instance shares it. It is created with only the landscape button
     * and then passed to the controls tab, which binds the portrait button on phones.
     */
    public static GuardTourButton guardTour;

  /**
   * Static: newInstance sets it for the next instance, and saved state restores it. onCreateView
   * hides the subtitle when it is empty.
   */
  private static String zoneName;
  private Camera camera;

    /**
     * Lets the host take over when the user asks to leave landscape. Without a listener, the
     * portrait button goes back on tablets and forces portrait on phones.
     */
    public interface PortraitListener {
        void onPortraitRequested();
    }

    /**
     * The listener is built only once per instance and attached to the current layout's buttons.
     * Buttons missing from the current layout are skipped.
     */
    private void setupTouchListeners() {

        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release, the player is asked to schedule hiding its controls. Returning
                    // false leaves the touch to the button's own handling, so its clicks still
                    // work.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cameraView.scheduleHide();
                    }
                    return false;
                }
            };
        }

            ImageButton guardTourButton = (ImageButton) rootView.findViewById(R.id.guardtour_button_landscape);
            if(guardTourButton != null){
                guardTourButton.setOnTouchListener(touchListener);
            }

            ImageButton recordButton = (ImageButton) rootView.findViewById(R.id.record_image);
            if(recordButton != null){
                recordButton.setOnTouchListener(touchListener);
            }

            ImageButton saveButton = (ImageButton) rootView.findViewById(R.id.save);
            if(saveButton != null){
                saveButton.setOnTouchListener(touchListener);
            }

            ImageButton audioButton = (ImageButton)
               rootView.findViewById(R.id.audio_control_button_landscape);
            if(audioButton != null){
                audioButton.setOnTouchListener(touchListener);
            }

            ImageButton ioButton = (ImageButton) rootView.findViewById(R.id.io_landscape);
            if(ioButton != null){
                ioButton.setOnTouchListener(touchListener);
            }

            ImageButton light = (ImageButton) rootView.findViewById(R.id.light_button);
            if(light != null){
                light.setOnTouchListener(touchListener);
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Only phones re-lay out here, passing whether the new orientation is portrait.
        if(!CameraManager.isTablet()){
            if(newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
               && CameraManager.isTablet()) {
                updateActivity();
            } else {
                applyOrientation(newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    public static Bundle createArguments(Camera camera){
        Bundle arguments = new Bundle();
        arguments.putParcelable("Camera", camera);
        return arguments;
    }


    /**
     * The zone name goes into the static zoneName rather than into the arguments, so the next
     * instance reads it when it builds its view and when it creates its tabs.
     */
    public static CameraTabsFragment newInstance(Camera camera, ListItem listItem){
        CameraTabsFragment fragment = new CameraTabsFragment();
        fragment.setArguments(CameraTabsFragment.createArguments(camera));
        zoneName = listItem.getName();
        return fragment;
    }

    /**
     * The controls tab is always at index 0. The other tabs follow in a fixed order (PTZ,
     * intervals, recordings, presets, video mode), each added only when the camera supports it and
     * the account has the matching right; the footage tabs are also added in demo mode. For
     * example, a pan-tilt camera on an account with only the PTZ right gives controls, PTZ and
     * presets. onControlsChanged repeats these tests in the same order, so both must change
     * together.
     */
    private List<CameraFragment> createFragments(Camera camera)
    {
        List<CameraFragment> fragments = new ArrayList<CameraFragment>();

        //Controls fragment
        fragments.add(CameraControlsFragment.newInstance("", camera, cameraView, zoneName, guardTour));

        //PTZ Fragment
        if((camera.supportsPanTilt()|| camera.supportsZoom()) &&
           getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight(UserRight.PTZ_RIGHT)){
            fragments.add(PtzTabFragment.newInstance(camera));
        }

        //Intervals fragment
        if(getCameraManager().getAccountInfo().getAccountRights()
              .hasRight( UserRight.FOOTAGE_ACCESS_RIGHTS ) ||
              getCameraManager().dataMode == CameraListType.DEMO_CAMERAS ){
            fragments.add(IntervalsFragment.newInstance(camera));
        }

        //Recording List Fragment
        if(camera.supportsEvents() &&
              (getCameraManager().getAccountInfo().getAccountRights()
                 .hasRight( UserRight.FOOTAGE_ACCESS_RIGHTS ) ||
                 getCameraManager().dataMode == CameraListType.DEMO_CAMERAS )){
            fragments.add(RecordingListFragment.newInstance(camera));
        }

        //Presets fragment
        if(this.camera.supportsPanTilt() && getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight(UserRight.PTZ_RIGHT)){
            fragments.add(
               PresetFragment.newInstance(camera));
        }
        // The check compares against the exact string "yes", so any other value leaves the video
        // mode tab out.
        if(camera.getSupports360().equals("yes") && getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight(UserRight.PTZ_RIGHT)) {
            fragments.add(VideoModeFragment.newInstance(camera));
        }
        return fragments;
    }

    /**
     * Applies the shared guard tour state first, then the layout for landscape or portrait, then
     * the settings common to both.
     */
    private void applyOrientation(boolean isPortrait)
    {
        // guardTour must already exist; onCreateView creates it before it calls this method.
        guardTour.applyState();
        if(!isPortrait)
        {
            // In landscape, the overlay buttons get the touch listener, the status bar is hidden
            // with the full-screen flag, and the player takes the overlay controls; the dots,
            // separator, portrait controls and pager are hidden.
            setupTouchListeners();
            dotsIndicator.setVisibility(View.GONE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            cameraView.bindLandscapeControls(recordButton, null, landControls, true, progressBar,
               (ImageView) rootView.findViewById(R.id.indicator_status_camera),
               (ImageView) rootView.findViewById(R.id.indicator_status_camera_landscape));
            rootView.findViewById(R.id.separator_camera).setVisibility(View.GONE);
            rootView.findViewById(R.id.portrait_controls).setVisibility(View.GONE);
            ((FragmentTabsActivity)getActivity()).viewPager.setVisibility(View.GONE);
            // A host PortraitListener takes priority. Otherwise tablets go back and phones force
            // portrait orientation.
            rootView.findViewById(R.id.change_to_portrait_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (portraitListener != null) {
                        portraitListener.onPortraitRequested();
                    } else {
                        if(CameraManager.isTablet()){
                            getActivity().onBackPressed();
                        }else{
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                }
            });
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Any running animation on the overlay is stopped before the overlay is hidden.
            landControls.clearAnimation();
            landControls.setAnimation(null);
            landControls.setVisibility(View.GONE);
            arrowsLayout.setVisibility(View.GONE);
            dotsIndicator.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.separator_camera).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.portrait_controls).setVisibility(View.VISIBLE);
            // The player is rebound to the portrait controls with no overlay. The controls tab,
            // always at index 0, then reattaches its table to the player.
            cameraView.bindLandscapeControls(recordButton,
                      rootView.findViewById(R.id.portrait_controls),
                      null,
                      false,
                      progressBar,
                      (ImageView) rootView.findViewById(R.id.indicator_status_camera),
                      (ImageView) rootView.findViewById(R.id.indicator_status_camera_landscape)
            );
            ((CameraControlsFragment)fragments.get(0)).attachControlsTable();
            ((FragmentTabsActivity)getActivity()).viewPager.setVisibility(View.VISIBLE);
            // In portrait, the landscape button forces landscape orientation on the activity.
            rootView.findViewById(R.id.change_to_landscape_button).
                  setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        getActivity().setRequestedOrientation(
                           ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                     }
                  });
        }
        // The top bar shows only in portrait and the overlay only in landscape, whichever branch
        // ran above.
        topBar.setVisibility(isPortrait ?
                                View.VISIBLE :
                                View.GONE);
        landControls.setVisibility(isPortrait ?
                                View.GONE :
                                View.VISIBLE);
        // The player fills the wrapper in both orientations. Controls visibility is reapplied with
        // its current value so that the views just bound match it.
        cameraView.setLayoutParams(new RelativeLayout.LayoutParams(
                                                 RelativeLayout.LayoutParams.MATCH_PARENT,
                                                 RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraView.setControlsVisible(cameraView.isControlsVisible());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
        // Inflating the layout for this fragment
        this.rootView = inflater.inflate(R.layout.camera_tabs, container, false);

        // A camera handed over by the activity replaces the one from onCreate, and pendingType
        // supplies its zone name. Both activity fields are then cleared, so the handover is used
        // only once.
        if(((FragmentTabsActivity)getActivity()).selectedGroup !=  null){
            camera = ((FragmentTabsActivity)getActivity()).selectedGroup;
            zoneName = ((FragmentTabsActivity)getActivity()).pendingType;
            ((FragmentTabsActivity)getActivity()).selectedGroup = null;
            ((FragmentTabsActivity)getActivity()).pendingType = "";
        }
        // Root Layouts grouped by orientation
        topBar = rootView.findViewById(R.id.top_bar);
        landControls = rootView.findViewById(R.id.land_controls);

        arrowsLayout = (LinearLayout) rootView.findViewById(R.id.arrows);

        // Top Bar views
        titleView = (TextView) rootView.findViewById(R.id.bar_title);
        titleView.setText(camera.getName());
        landscapeTitleView = (TextView) rootView.findViewById( R.id.bar_title_landscape );
        landscapeTitleView.setText( camera.getName() );
        subtitleView = (TextView) rootView.findViewById(R.id.bar_subtitle);

        // An empty zone name hides the subtitle row.
        if(zoneName.equals("")){

            subtitleView.setVisibility(View.GONE);
        }else{

            subtitleView.setText(zoneName);
            subtitleView.setVisibility(View.VISIBLE);
        }
        // Player View
        cameraWrapper = (RelativeLayout) rootView.findViewById(R.id.cameraWrapper);

        // Player buttons
        recordButton = (ImageButton) rootView.findViewById(R.id.record_image);
        // Recording is blocked for private-mode cameras.
        if (camera.isPrivateMode()) {
            recordButton.setClickable(false);
            recordButton.setEnabled(false);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.mediaplayer_progress);

        // activity was cached in onCreate, which runs before this method.
        cameraView = new CameraPhoneView( activity, ((FragmentTabsActivity)activity).hasAudioAccess(), true,
           camera.isPrivateMode(), ((FragmentTabsActivity)getActivity()).getMenuController() );
        cameraView.setCamera(camera, false);
        // Adding at index 0 puts the player beneath the wrapper's other children, which draw over
        // it.
        cameraWrapper.addView(cameraView, 0, new RelativeLayout.LayoutParams(
           RelativeLayout.LayoutParams.MATCH_PARENT,
           RelativeLayout.LayoutParams.MATCH_PARENT));

        // Bind the useful views
        cameraView.progressBar = progressBar;

        //Guard Tour button setup
        guardTourButtonLandscape = (ImageButton)rootView.findViewById(R.id.guardtour_button_landscape);
        // This must happen before createFragments, which hands this shared instance to the
        // controls tab. Here it gets only the landscape button.
        guardTour = new GuardTourButton(getCameraManager(), rootView.getContext(),
           null,
           guardTourButtonLandscape, camera, CameraManager.isTablet());
        guardTour.refreshState();

        // Tab pager
        fragments = createFragments(camera);
        pagerAdapter = new CameraPagerAdapter(getChildFragmentManager(), fragments, activity,
           ((FragmentTabsActivity)getActivity()).buildMenuItems( camera ));
        ((FragmentTabsActivity)getActivity()).viewPager = (ViewPager) rootView.findViewById(R.id.camera_pager);
        ((FragmentTabsActivity)getActivity()).viewPager.setId(R.id.camera_pager);
        ((FragmentTabsActivity)getActivity()).viewPager.setAdapter(pagerAdapter);
        ((FragmentTabsActivity)getActivity()).viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.debug("Seleccionado");
                // The dots follow the pager's current page, out of as many dots as there are tabs.
                dotsIndicator.updateDots(fragments.size(), ((FragmentTabsActivity)getActivity()).viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Assigned after the page listener is set. That works because the listener runs only on
        // later page changes, while applyOrientation, called below, needs the field set.
        dotsIndicator = (CustomDotsIndicatorView) rootView.findViewById(R.id.dots_indicator_view_page);
        dotsIndicator.initDots(fragments.size(), 0);
        dotsIndicator.updateDots(fragments.size(), 0);

        ioButton = (ImageButton) rootView.findViewById(R.id.io_landscape);
        // For a camera without I/O, the button only shows a not-enabled message.
        if( !camera.hasIo() ) {
            ioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, getResources().getString(R.string.capacity_not_enabled), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Tablets always use the landscape layout; phones use the current configuration.
        if(CameraManager.isTablet()){
            applyOrientation(false);
        }else{
            applyOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        return rootView;
    }


    /**
     * Stops and pauses the player, then starts it again, with audio only if the activity grants
     * audio access.
     */
    public void refreshStream(){
        cameraView.stopPlayback();
        cameraView.pausePlayer();
        cameraView.startCamera(true, ((FragmentTabsActivity)activity).hasAudioAccess());
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Saved state uses its own keys, which differ from the argument key. Without saved state,
        // the zone name stays whatever newInstance put in the static field.
        if(savedInstanceState != null) {
            camera = savedInstanceState.getParcelable("CameraItemStream");
            zoneName = savedInstanceState.getString("ZoneName");
        }else{
            Bundle arguments = getArguments();
            camera = arguments.getParcelable("Camera");
        }

        ((FragmentTabsActivity)getActivity()).lockDrawer();
    }

    public void setPortraitListener(PortraitListener portraitListener) {
        this.portraitListener = portraitListener;
    }

    @Override
    public void onControlsChanged(boolean controlsVisible) {
        // Index 0 is the controls tab, so the walk starts at 1. Each block repeats a
        // createFragments test in the same order, checks the entry's type, and moves the index on
        // only when that tab is present. For example, with footage rights but no PTZ right, index
        // 1 is intervals and an event camera's recording list is at 2. Visible controls enable
        // each tab's input; hidden controls disable it.
        int currentFragment = 1;
        if((camera.supportsPanTilt()|| camera.supportsZoom()) &&
           getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight(UserRight.PTZ_RIGHT)
           && (pagerAdapter.getEntry(1) != null &&
           pagerAdapter.getEntry(1) instanceof PtzTabFragment)){
            PtzTabFragment fragment = (PtzTabFragment) pagerAdapter.getEntry(1);
            if(fragment != null){
                if(controlsVisible) {
                    fragment.enableButtons();
                } else {
                    fragment.disableButtons();
                }
                currentFragment++;
            }
        }
        if((getCameraManager().getAccountInfo().getAccountRights()
           .hasRight( UserRight.FOOTAGE_ACCESS_RIGHTS ) ||
           getCameraManager().dataMode == CameraListType.DEMO_CAMERAS ) && (pagerAdapter.getEntry(currentFragment) != null &&
           pagerAdapter.getEntry(currentFragment) instanceof IntervalsFragment)){
            IntervalsFragment fragment = (IntervalsFragment) pagerAdapter.getEntry(currentFragment);
            if(fragment != null){
                if(controlsVisible) {
                    fragment.attachItemClickListener();
                } else {
                    fragment.detachItemClickListener();
                }
            }
            currentFragment++;
        }
        if(camera.supportsEvents() && (getCameraManager().getAccountInfo().getAccountRights()
           .hasRight( UserRight.FOOTAGE_ACCESS_RIGHTS ) ||
           getCameraManager().dataMode == CameraListType.DEMO_CAMERAS ) && (pagerAdapter.getEntry(currentFragment) != null &&
           pagerAdapter.getEntry(currentFragment) instanceof RecordingListFragment)){
            RecordingListFragment fragment = (RecordingListFragment) pagerAdapter.getEntry(currentFragment);
            if(fragment != null){
                if(controlsVisible) {
                    fragment.setItemClickEnabled( true);
                } else {
                    fragment.setItemClickEnabled( false);
                }
            }
            currentFragment++;
        }
        if(camera.supportsPanTilt() && getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight( UserRight.PTZ_RIGHT ) &&
           (pagerAdapter.getEntry(currentFragment) != null &&
           pagerAdapter.getEntry(currentFragment) instanceof PresetFragment)){
            PresetFragment fragment = (PresetFragment) pagerAdapter.getEntry(currentFragment);
            if(fragment != null){
                if(controlsVisible) {
                    fragment.enablePresetControls();
                } else {
                    fragment.disablePresetControls();
                }
            }
            currentFragment++;
        }
        if(camera.getSupports360().equals("yes") && getCameraManager().getAccountInfo()
           .getAccountRights()
           .hasRight( UserRight.PTZ_RIGHT ) &&
           (pagerAdapter.getEntry(currentFragment) != null &&
           pagerAdapter.getEntry(currentFragment) instanceof VideoModeFragment)){
            VideoModeFragment fragment = (VideoModeFragment) pagerAdapter.getEntry(currentFragment);
            if(fragment != null){
                if(controlsVisible) {
                    fragment.enableList();
                } else {
                    fragment.disableList();
                }
            }
            currentFragment++;
        }
    }

    /**
     * Tablet back handling: any earlier listener is removed first. Back then removes this
     * listener, empties the back stack and shows the live cameras list in place of this screen.
     */
    public void installBackHandler() {
        if((FragmentTabsActivity)getActivity() != null){
           ((FragmentTabsActivity)getActivity()).setBackPressListener((FragmentTabsActivity.BackPressListener)null);
           ((FragmentTabsActivity)getActivity()).setBackPressListener(new FragmentTabsActivity.BackPressListener(){
               @Override
               public boolean consumeBackPress() {
                  ((FragmentTabsActivity)getActivity()).setBackPressListener((FragmentTabsActivity.BackPressListener) null);
                  ((FragmentTabsActivity)getActivity()).clearBackStack();
                  // Pop the whole back stack
                  ((FragmentTabsActivity)getActivity()).getSupportFragmentManager().popBackStack(null, 1);
                  // Live cameras are marked as the current tab before their list fragment is
                  // added.
                  FragmentTabsActivity.currentTab = CameraListType.LIVE_CAMERAS;
                  ((FragmentTabsActivity)getActivity()).addFragment(
                     ((FragmentTabsActivity)activity).createListFragment(CameraListType.LIVE_CAMERAS), false);
                  // Returning true tells the activity the press was handled.
                  return true;
               }
           });
        }
    }

    /**
     * Removes the activity's back listener, but only while this fragment is attached to an
     * activity.
     */
    public void clearBackHandler() {
           if((FragmentTabsActivity)getActivity() != null){
               ((FragmentTabsActivity)getActivity()).setBackPressListener((FragmentTabsActivity.BackPressListener)null);
           }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reports a screen view under this class's simple name.
        EasyTracker lFrag = EasyTracker
           .getInstance((Context) getActivity());
        // Set screen name.
        lFrag.set("&cd", CameraTabsFragment.class.getSimpleName());
        // Send a screen view.
        lFrag.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("CameraItemStream", this.camera);
        outState.putString("ZoneName", zoneName);
    }

    @Override
    public void onResume(){
        super.onResume();
        ((FragmentTabsActivity)getActivity()).lockDrawer();

        // Both status icons are refreshed on each resume. The portrait one passes true where the
        // landscape one passes the camera's private-mode flag.
        ImageView status = (ImageView) rootView.findViewById(R.id.indicator_status_camera);
        camera.setStatusIcon(activity, null, getCameraManager().getUserParams(), status, true);
        camera.setStatusIcon(activity, null, getCameraManager().getUserParams(),
                                (ImageView) rootView.findViewById(R.id.indicator_status_camera_landscape),
                                camera.isPrivateMode());

        // Phone back handling: in landscape, back forces portrait and is consumed. In portrait,
        // the listener removes itself and returns false, so the activity handles back.
        if(!CameraManager.isTablet()){
            ((FragmentTabsActivity)activity).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
                @Override
                public boolean consumeBackPress() {
                    boolean ret = true;
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        ((FragmentTabsActivity)activity).setBackPressListener(null);
                        ret = false;
                    }
                    return ret;
                }
            });
        }

        // Phones hand orientation to the sensor; tablets install the back handler that returns to
        // the live list.
        if(!CameraManager.isTablet()){
           ((FragmentTabsActivity)activity).setSensorOrientation();
        }else{
                installBackHandler();
        }

        // onPause removes this listener again, so onControlsChanged runs only while the fragment
        // is resumed.
        if(cameraView != null){
            cameraView.setUpdatingCameraControlsListener(this);
        }

        // Private-mode cameras do not start streaming on resume.
        if( !camera.isPrivateMode() ) {
            cameraView.startCamera(true, ((FragmentTabsActivity) activity).hasAudioAccess());
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i("CameraStream", "onPause: PAUSED");
        ActivityUtils.onActivityPause(getActivity());
        ((FragmentTabsActivity)getActivity()).unlockDrawer();
        if(cameraView != null){
            cameraView.setUpdatingCameraControlsListener(null);
        }

        // Stops playback and then pauses the player, the same pair of calls refreshStream makes
        // before it restarts.
        cameraView.stopPlayback();
        cameraView.pausePlayer();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("CameraStream", "onDestroy: DeSTROYED");
    }

}
