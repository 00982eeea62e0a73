/*
 * Hosts a swipeable pager of camera pages: two LiveCamerasFragment pages, "locations" then
 * "groups", plus a LockRecordingsFragment page when the mode grants lock-recording rights.
 * onCreate must run first, because it reads the "Mode" argument and sets showAll, and onCreateView
 * builds the pages from both. The tile and list buttons switch the activity's display flag, clear
 * both live pages' adapters and broadcast a refresh carrying the current search text. While the
 * fragment is resumed, a handler asks CamerasService to update cameras every two minutes, and a
 * receiver swaps between the progress bar and the search button. onPause stops both and saves the
 * current page, which the next onResume restores.
 */
package com.dalvarix.android.camerafragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.CameraPagerAdapter;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.CamerasService;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class CameraPagerFragment extends CameraListFragment{
	
	protected ProgressBar progressBar;
	private ImageButton tileButton, listButton;
	private CameraListType mode;
	private View rootView;
	private Handler handler;
	private TextWatcher searchWatcher;
	private IntentFilter progressFilter;
	/**
	 * 120000 ms is two minutes between refresh requests, and the first request comes one full
	 * interval after onResume.
	 */
	private final int refreshIntervalMs = 120000;

	public CameraPagerFragment() {

	}

	/**
	 * The null checks skip any view that has not been bound yet; progressBar, for example, is only
	 * set once onDismissed runs.
	 */
	private void hideProgressBar(){
		
		if (progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
		if (searchButton != null){
			searchButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void showProgressBar(){
		
		if (progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
		if (searchButton != null){
			searchButton.setVisibility(View.GONE);
		}
	}
	
	//BroadcastReceiver for enable/disable progress bar.
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are compared with the enum constant names, so the sender must use the same
			// ProgressBarAction strings; any other action is ignored.
			String action = intent.getAction();
			if (action.equals(ProgressBarAction.ENABLE_PROGRESS_BAR.toString())){
				showProgressBar();
			}else if (action.equals(ProgressBarAction.DISABLE_PROGRESS_BAR.toString())){
				hideProgressBar();
			}
		}
	};
	
	public static CameraPagerFragment newInstance(CameraListType mode) {
		final CameraPagerFragment fragment = new CameraPagerFragment();
		final Bundle arguments = createArguments(mode);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * The "Mode" key must match the key onCreate reads back.
	 */
	public static Bundle createArguments(CameraListType mode) {
		final Bundle arguments = new Bundle();
		arguments.putSerializable("Mode", mode);
		return arguments;
	}

	/**
	 * Page order sets the pager positions: index 0 is locations and index 1 is groups, and both
	 * button listeners cast exactly these two to LiveCamerasFragment. The lock page, when present,
	 * is index 2.
	 */
	private List<CameraFragment> buildPages(CameraListType mode) {
		final List<CameraFragment> pages = new ArrayList<CameraFragment>();
		pages.add(LiveCamerasFragment.newInstance(mode,
				"locations"));
		pages.add(LiveCamerasFragment.newInstance(mode,
				"groups"));
		if(showAll){
			pages.add(LockRecordingsFragment.onDismissed());
		}
		return pages;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wrapper_live_list_fragment,
				container, false);
		// mode and showAll come from onCreate, which runs before this method.
		fragments = buildPages(mode);
		tabsAdapter = new CameraPagerAdapter(getChildFragmentManager(), fragments, getActivity(), 
				((FragmentTabsActivity) getActivity()).buildMenuItems(null));
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		viewPager.setAdapter(tabsAdapter);
		
		if (showAll){
			// A limit of 3 keeps every page of the three-page layout alive offscreen; the two-page
			// layout keeps the pager default.
			viewPager.setOffscreenPageLimit(3);
		}
		// onDismissed looks views up in rootView, so it must run after the inflate above.
		onDismissed();
		setupSelectorTabs(rootView, mode);
		
		tileButton = (ImageButton) rootView.findViewById(R.id.tile_selector);
		listButton = (ImageButton) rootView.findViewById(R.id.list_selector);
		
		tileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_display));
				listButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lis_display_black));
			
				((FragmentTabsActivity) getActivity()).showTiles = true;
				
				((LiveCamerasFragment) fragments.get(0)).adapter = null;
				((LiveCamerasFragment) fragments.get(1)).adapter = null;
				
				// Clearing both live adapters makes each page build a new adapter in tile form
				// when the broadcast refreshes it.
				FragmentTabsActivity activ = ((FragmentTabsActivity) getActivity());
				activ.setActive(true);
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_TEXT, searchEditText.getText().toString());
				intent.setAction("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST");
				((FragmentTabsActivity) getActivity()).sendBroadcast(intent);
			}
		});
		
		listButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_display_black));
				listButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_display));
				((FragmentTabsActivity) getActivity()).showTiles = false;
				
				((LiveCamerasFragment) fragments.get(0)).adapter = null;
				((LiveCamerasFragment) fragments.get(1)).adapter = null;
				
				FragmentTabsActivity activ = (FragmentTabsActivity) getActivity();
				activ.setActive(true);
				// The list button sends the LIVE_CAMERAS action, while the tile button sends
				// UPDATE_CAMERAS_LIST; both pass the search text as EXTRA_TEXT.
				Intent intent = new Intent();
				intent.setAction("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS");
				intent.putExtra(Intent.EXTRA_TEXT, searchEditText.getText().toString());
				((FragmentTabsActivity) getActivity()).sendBroadcast(intent);			
			}
		});
		
		setDisplayIcons(tileButton, listButton);
		
		// The filter is only built here; onResume registers the receiver with it and onPause
		// unregisters it.
		progressFilter = new IntentFilter();
		progressFilter.addAction(ProgressBarAction.DISABLE_PROGRESS_BAR.toString());
		progressFilter.addAction(ProgressBarAction.ENABLE_PROGRESS_BAR.toString());
		
		return rootView;
	}
	
	/**
	 * The title is Live for LIVE_CAMERAS or DEMO_CAMERAS and Footage for every other mode.
	 */
	public void onDismissed() {
		if (mode == CameraListType.LIVE_CAMERAS || mode == CameraListType.DEMO_CAMERAS) {
			((TextView) rootView.findViewById(R.id.bar_title)).setText(R.string.Title_Live);
		} else {
			((TextView) rootView.findViewById(R.id.bar_title)).setText(R.string.Title_Footage);
		}
		if (((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
			setupHamburgerButton(rootView);
		} else {
			setupHamburgerButton(rootView);
		}
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarListCameras);
		// The watcher is kept in a field so onResume and onDestroy remove the same instance they
		// added.
		searchWatcher = createSearchWatcher();
		setupSearchBar(rootView, searchWatcher);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		// getArguments is only filled when the fragment is built through newInstance.
		mode = (CameraListType) arguments.getSerializable("Mode");
		handler = new Handler();
		// showAll is decided here so that buildPages and the offscreen limit in onCreateView can
		// read it.
		showAll = hasLockRecordingsRight(mode);
	}
	
	
	/**
	 * Nothing opens unless the host activity is a FragmentTabsActivity.
	 */
	public void openCameraFragment(Camera camera, ListItem child){
		CameraTabsFragment newFragment = CameraTabsFragment.newInstance(camera, child);
		
		if (getActivity() instanceof FragmentTabsActivity) {
			FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
			activity.addFragment(newFragment, true);
		}
	}
	

    /**
     * The constant names double as broadcast action strings for progressReceiver.
     */
    public enum ProgressBarAction{
		ENABLE_PROGRESS_BAR,
		DISABLE_PROGRESS_BAR
	}
    
    public int lastPage;
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Periodically asks the service to refresh the cameras.
		final Runnable refreshRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The runnable re-posts itself after each run, so refreshes repeat until onPause
				// clears the handler.
				getActivity().startService(new Intent(getActivity(), CamerasService.class).putExtra("mode", "update_cameras"));					
				handler.postDelayed(this, refreshIntervalMs);
			}
		};
		
		handler.postDelayed(refreshRunnable, refreshIntervalMs);
		
		// The page saved in onPause is restored here, falling back to page 0 when nothing has been
		// stored.
		lastPage = getCameraManager().getPreferences().getInt("view_pager_last_state",0);
		
		viewPager.setCurrentItem(lastPage);
		
	    // Removing the watcher before adding it keeps repeated resumes from attaching it twice.
	    searchEditText.removeTextChangedListener(searchWatcher);
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					refreshCameraManager();
				}
			}
		});
		// The receiver is registered on each resume, matched by the unregister call in onPause.
		rootView.getContext().registerReceiver(progressReceiver, progressFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A null token removes every pending callback, including the self-reposting refresh
		// runnable.
		handler.removeCallbacksAndMessages(null);
		getCameraManager().getEditor().putInt("view_pager_last_state", viewPager.getCurrentItem()).commit();
		rootView.getContext().unregisterReceiver(progressReceiver);
	}
	
	@Override
	public void onDestroy() {
		// searchEditText stays null if the view was never created.
		if (searchEditText != null){
			searchEditText.removeTextChangedListener(searchWatcher);
		}
		super.onDestroy();
	}
	
}
