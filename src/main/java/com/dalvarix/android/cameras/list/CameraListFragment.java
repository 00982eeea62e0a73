/*
 * Keeps the zones, cameras and group ids behind the camera list screens, and runs the search bar,
 * selector tabs and empty-state views around them. setItems splits a raw item list into zones
 * (allItems) and cameras that pass the search (filteredCameras), records which group ids have
 * cameras, and copies zone flags onto cameras; sortLists later turns those ids into sortedGroupIds
 * with "0" last. Search edits are debounced and sent out as a broadcast. The selector tabs page a
 * ViewPager that must already be set when setupSelectorTabs runs. Expanded rows are saved into and
 * restored from maps on the hosting FragmentTabsActivity, keyed by numeric ids.
 */
package com.dalvarix.android.cameras.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.RecordingListFragment.LiveStreamListener;
import com.dalvarix.android.adapter.CameraPagerAdapter;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.dialog.FragmentContainerDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraGroup;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.AlarmEventType;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.settings.SettingsMainFragment;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.dalvarix.android.ui.MeasuredExpandableListView;
import com.dalvarix.android.utilities.ColorConverter;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraListFragment extends CameraFragment {

	protected String selectedGroupId = "0";
	protected String rootFolderName = "";
	protected String searchText = "";
	
	protected ImageButton searchButton;
	protected LinearLayout searchLayout;
	protected EditText searchEditText;
	protected TextView cameraSelector;
	protected TextView groupSelector;
	protected TextView lockedSelector;
	
	protected RelativeLayout noCamerasLayout;
	protected TextView emptyMessage;
	protected TextView addButton;
	
	protected RelativeLayout noGroupsLayout;
	protected TextView emptyGroupMessage;
	protected TextView addGroupButton;
	
	/**
	 * Zones (AlarmZone items) from the latest setItems call, sorted by name; findGroupById and
	 * updateCameraDetails search this list.
	 */
	protected List<ListItem> allItems = new ArrayList<ListItem>();
	/**
	 * Cameras that passed the current search filter, rebuilt by setItems and filterCameras.
	 * findCameraById searches only this list, so a camera hidden by the search cannot be found by
	 * id.
	 */
	protected List<ListItem> filteredCameras = new ArrayList<ListItem>();
	/**
	 * Each sortLists call builds a new list and assigns it here rather than clearing the old one;
	 * because the field is volatile, the new reference is visible to other threads once assigned.
	 */
	protected volatile List<ListItem> groupItems;
	/**
	 * Ids of zones that list at least one camera, plus "0" when setItems is told that cameras
	 * without a folder exist; as a set, repeated ids collapse into one entry.
	 */
	protected HashSet<String> groupIdsWithCameras = new HashSet<String>();
	/**
	 * Group ids in display order: zone ids ordered by zone name, then "0", which sortLists always
	 * appends last.
	 */
	protected ArrayList<String> sortedGroupIds = new ArrayList<String>();
	/**
	 * Filled by loadSelectedCameras; an entry is null when a name has no matching id in
	 * filteredCameras.
	 */
	protected List<Camera> selectedCameras = new ArrayList<Camera>();

	protected HashSet<String> expandedIds = new HashSet<String>();
	protected boolean showAll = true;
	protected ViewPager viewPager;
    protected CameraPagerAdapter tabsAdapter;
    
    protected List<CameraFragment> fragments;
    
	/**
	 * Assigned from CameraManager.isTablet() in onCreate. When true, the empty-state code uses the
	 * dialog-based add flows and noGroupsLayout.
	 */
	private boolean isSpecialMode = false;
	    
    // Darkens a color by lowering its HSV value
    private int darkenColor(int color) {
    	int red = Color.red(color);
    	int green = Color.green(color); 
    	int blue = Color.blue(color);
    	
    	// rgbToHsv fills this array in place, and index 2 holds the value (brightness) channel.
    	float[] hsv = new float[3];
    	
    	ColorConverter.rgbToHsv(red, green, blue, hsv);
    	// 80%
    	hsv[2] *= 0.80;
    	// Worked example: a value of 0.50 becomes 0.40 while hue and saturation stay the same.
    	// Only the red, green and blue parts are read, so alpha is not passed to the converter.
    	color = ColorConverter.hsvToRgb(hsv);
    	
    	return color;
    }

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read once per onCreate, so the mode stays fixed for the life of this fragment instance.
		this.isSpecialMode = CameraManager.isTablet();

        this.rootFolderName = getString(R.string.root_folder);
	}
	
    /**
     * Reads allItems, filteredCameras and groupIdsWithCameras, so it must run after setItems. It
     * sorts zones and cameras by name, rebuilds groupItems from the zone ids that have cameras,
     * and derives sortedGroupIds from them.
     */
    public void sortLists(){
        Collections.sort(allItems, new GroupNameComparator());
        Collections.sort(filteredCameras, new CameraNameComparator());

        //Create groupItems with groups to renew sorted list
        groupItems = new ArrayList<ListItem>();
        sortedGroupIds.clear();
        // HashSet iteration order is arbitrary, and the name sort below sets the final order. An
        // id with no zone in allItems adds null here.
        for(String groupId : groupIdsWithCameras) {
        	if(!groupId.equals("0")){
        		groupItems.add(findGroupById(groupId));
        	}
            
        }
        if(groupIdsWithCameras.contains("0"))
        {
        }
        
        // GroupNameComparator returns 0 for a null item, so nulls compare equal to anything; they
        // stay in the list and the loop below skips them.
        Collections.sort(groupItems, new GroupNameComparator());
        // Worked example: zones "Garage" (id 7) and "Attic" (id 3) give sortedGroupIds [3, 7, 0].
        for(ListItem item : groupItems){
            if(item!= null && item.getId() != null)
            {
            	sortedGroupIds.add(item.getId());
            }
        }
        //Adding "No location" to the bottom
        sortedGroupIds.add("0");
    }
    
    /* Inner class to set a timed text watcher on search bar: 
     * On each text change, the previously scheduled task is cancelled and
     * a new task is scheduled the specified time to broadcast the search  
     */
    protected TextWatcher createSearchWatcher(){
    	
    	TextWatcher watcher = new TextWatcher() {
    		
    		/**
    		 * the amount of time in milliseconds since the last text change to send
    		 * the actual search request
    		 */
    		private final long debounceMs = 650;
    		
    		// A java.util.Timer cannot schedule anything after cancel, so afterTextChanged
    		// replaces it with a fresh one on each edit.
    		private Timer timer = new Timer();
    		// The first scheduled search is skipped
    		private boolean skipNext = true;
    		
    		@Override
    		public void afterTextChanged(final Editable editable) {
    			
    			// Cancelling drops the pending search, so only the last edit in a burst under 650
    			// ms is sent. Typing "cam" quickly sends one search, for "cam".
    			timer.cancel();
    			timer.purge();
    			timer = new Timer();
    			// The task runs on the Timer's own thread, 650 ms after the latest edit.
    			timer.schedule(new TimerTask() {
    	            @Override
    	            public void run() {   
    	            	// The flag flips only when a task actually runs. setupSearchBar's setText,
    	            	// which restores the saved text, fires this watcher, and that first run is
    	            	// dropped so the restore does not broadcast. If the user types within 650
    	            	// ms of the restore, that task is cancelled and the next run is the one
    	            	// dropped.
    	            	if (skipNext) {
    	            		skipNext = false;
    	            	}
    	            	else {
	                		// The text is stored first so that setupSearchBar can put it back when
	                		// the view is rebuilt.
	                		getCameraManager().setSearchText(((EditText)searchEditText).getText().toString());
	                		String searchText;
	                		
		                    if (editable.length() == 0) {
		                    	searchText = "";
		                    	
		                    }
		                    else {
		                    	searchText = editable.toString();
		                    }
		                    
		                    // The search text travels in EXTRA_TEXT under the cameras-list update
		                    // action.
		                    Intent i = new Intent();
		        			i.setAction("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST");
		        			i.putExtra(Intent.EXTRA_TEXT, searchText);
		        			
		        			FragmentTabsActivity activity = (FragmentTabsActivity)getActivity();
		        			// getActivity() returns null once the fragment is detached, so a timer
		        			// that fires late sends nothing.
		        			if (activity != null) {
		        				activity.sendBroadcast(i);
		        			}
    	            	}
    	            }
    	        }, debounceMs);
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}
    		
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    		}
    	};
    	
    	return watcher;
    }
    
    /*
     * Sets up a search bar with the style required and with the specified search watcher
     * 
     * @param fragmentView View of the parent fragment
     * @param watcher Watcher to attach to the search bar 
     */
    protected void setupSearchBar(final View fragmentView, TextWatcher watcher) {
    	
        // The watcher is attached before the saved text is set further down, so that setText
        // triggers afterTextChanged once.
        searchEditText = (EditText) fragmentView.findViewById(R.id.searchEditText);
        
        ((EditText)searchEditText).setTypeface(getCameraManager().getRobotoRegular());
        ((EditText)searchEditText).setTextAppearance(fragmentView.getContext(), R.style.search_field_style);    	
    	
        searchEditText.addTextChangedListener(watcher);
        
        // Losing focus refreshes the camera manager, which is the same call made when the bar
        // finishes collapsing.
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v, final boolean hasFocus) {
    			if (!hasFocus) {
    				refreshCameraManager();
    			}
    		}
        });
    	
        searchLayout = (LinearLayout) fragmentView.findViewById(R.id.search_layout);        

        // The background is the soft-green app color, darkened by darkenColor to 80% brightness.
        int color = getResources().getColor(R.color.app_background_soft_green);
        int darkColor = darkenColor(color);            
        searchLayout.setBackgroundColor(darkColor);
        
    	searchButton = (ImageButton) fragmentView.findViewById(R.id.search_button);

        if (searchLayout != null && searchButton != null) {
        	
            searchEditText.setText(getCameraManager().getSearchText());
        	
            searchButton.setOnClickListener(null);
    			// Sets the click listener for expanding/collapsing the search bar
    			searchButton.setOnClickListener(new View.OnClickListener() {
    	            public void onClick(View v) {
    	                if (searchLayout != null) {
    	                    // GONE means the bar is collapsed. The icon and the stored flag follow
    	                    // the new state: search_icon_disable while the bar is shown and
    	                    // search_icon_enable while it is hidden.
    	                    if (searchLayout.getVisibility() == View.GONE) {
    	                    	animateExpand(searchLayout);
        	                    searchButton.setBackgroundResource(R.drawable.search_icon_disable);
    	                    	getCameraManager().setShowSearchBar(true); 
    	                    } else {
    	                        animateCollapse(searchLayout);
        	                    searchButton.setBackgroundResource(R.drawable.search_icon_enable);
    	                    	getCameraManager().setShowSearchBar(false); 
    	                    }
    	                }
    	            }
    	        });
    			
        	// Sets the initial view for the search bar
        	if (getCameraManager().shouldShowSearchBar()){
	            searchLayout.setVisibility(View.VISIBLE);
	            searchButton.setBackgroundResource(R.drawable.search_icon_disable);        	
        	}
        	else {
                searchLayout.setVisibility(View.GONE);
	            searchButton.setBackgroundResource(R.drawable.search_icon_enable);
        	}

    	// Adds event listener for erasing the search text
            View clearButton = fragmentView.findViewById(R.id.clearable_button_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The stored text is cleared before the field. setText("") then fires the
                    // watcher, so a debounced broadcast with an empty search follows.
                    getCameraManager().setSearchText("");						
                    searchEditText.setText("");						
    	                        
				}
            });
        }        	
    }
    
    /**
     * viewPager must already be set, because the page listener is attached to it at the end of
     * this method.
     */
    public void setupSelectorTabs(View container, final CameraListType viewType) {
        cameraSelector = (TextView) container.findViewById(R.id.selectorCameraSetting);
        groupSelector = (TextView) container.findViewById(R.id.selectorGroupsSetting);
        lockedSelector = (TextView) container.findViewById(R.id.selectorLockedSetting);
        
        // Without the lock right only two tabs show. The locked tab and its separator are hidden,
        // and both remaining tabs get weight 1.5.
        if (!hasLockRecordingsRight(viewType)) {
    		cameraSelector.setBackgroundResource(R.drawable.blue_left_rounded_border);
    		cameraSelector.setTextColor(getResources().getColor(R.color.white));
    		cameraSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT, 1.5f));
    		
    		groupSelector.setBackgroundResource(R.drawable.white_right_rounded_border);
    		groupSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
    		groupSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT, 1.5f));
    		
    		container.findViewById(R.id.separator_lock_recordings).setVisibility(View.GONE);
    		
            lockedSelector.setVisibility(View.GONE);
    	}
        else {
    		cameraSelector.setBackgroundResource(R.drawable.blue_left_rounded_border);
    		cameraSelector.setTextColor(getResources().getColor(R.color.white));
    		
    		groupSelector.setBackgroundResource(R.drawable.white_rounded_border);
    		groupSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));

    		lockedSelector.setBackgroundResource(R.drawable.white_right_rounded_border);
    		lockedSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));

            lockedSelector.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Tabs map to pages by SelectorType ordinal, so the adapter's page order must
                	// match the enum order.
                	viewPager.setCurrentItem(SelectorType.SELECTOR_LOCKED.ordinal(), true);
                }
            });
        }
        cameraSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	viewPager.setCurrentItem(SelectorType.SELECTOR_ZONE.ordinal(), true);
            }
        });
        
        
        groupSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	viewPager.setCurrentItem(SelectorType.SELECTOR_GROUP.ordinal(), true);
            }
        });
        
        // Every page change, whether from a swipe or a tab click, recolours the tabs through
        // updateSelectorColors.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
	
			@Override
			public void onPageSelected(int arg0) {
				updateSelectorColors(viewType);
			}
		});
    }
    
    /**
     * Replaces selectedCameras using findCameraById. The names from getCameraNames are compared
     * with camera ids, and only cameras in filteredCameras can match; a name with no match adds
     * null.
     */
    protected void loadSelectedCameras(LockedRecordings lockedRecordings) {
    	List<String> selectedCamNames = lockedRecordings.getCameraNames();
 
		selectedCameras.clear();
		
		for(String item : selectedCamNames) {
			selectedCameras.add(findCameraById(item));
		}		
    }
    
    /**
     * Records which rows of el are expanded, in maps on the hosting FragmentTabsActivity chosen by
     * fromView. "locations" fills cameraLiveStates by zone id, and "groups" fills
     * cameraRecordStates by group id. "lock_recordings" fills cameraAudioStates by adapter group
     * id, plus cameraPtzStates by camera id for the nested lists. Each call replaces the map, so
     * rows missing from the adapter lose their saved state. restoreExpandedState reads the same
     * maps.
     */
    public void saveExpandedState(final AnimatedExpandableListView el, CameraListType viewType, String fromView){
    	int groupCount;
    	
    	// An adapter with no rows saves nothing and leaves the previous maps in place.
    	if(el.getAdapter()!= null && el != null && el.getAdapter().getCount() != 0)
        {
    		if(fromView.equals("locations"))
    		{
    	    	groupCount = el.getExpandableListAdapter().getGroupCount();
                ((FragmentTabsActivity)getActivity()).cameraLiveStates = new HashMap<Long, Boolean>();
    	    	for(int i = 0; i<groupCount; i++){
    	    		AlarmZone alarmZone = (AlarmZone)el.getExpandableListAdapter().getGroup(i);
    	    		if(alarmZone!= null)
    	    		{
    		    		((FragmentTabsActivity)getActivity()).cameraLiveStates.put(Long.valueOf(alarmZone.getId()),el.isGroupExpanded(i));
    	    		}
    	    	}
    		}
    		else if(fromView.equals("groups"))
    		{
    	    	groupCount = el.getExpandableListAdapter().getGroupCount();
                ((FragmentTabsActivity)getActivity()).cameraRecordStates = new HashMap<Long, Boolean>();
    	    	for(int i = 0; i<groupCount; i++){
    	    		CameraGroup group = (CameraGroup)el.getExpandableListAdapter().getGroup(i);
    	    		if(group!= null)
    	    		{
            			((FragmentTabsActivity)getActivity()).cameraRecordStates.put(Long.valueOf(group.getId()),el.isGroupExpanded(i));    		    		}
    	    		}
    	    	}
    		else if(fromView.equals("lock_recordings"))
    		{
    			groupCount = el.getExpandableListAdapter().getGroupCount();
    			((FragmentTabsActivity)getActivity()).cameraAudioStates = new HashMap<Long, Boolean>();
    			((FragmentTabsActivity)getActivity()).cameraPtzStates = new HashMap<Long, Boolean>();
    			for(int i = 0; i<groupCount; i++){
    				// Each child row of a lock_recordings group is itself a
    				// MeasuredExpandableListView, so the expanded groups inside it are saved as
    				// well.
    				ExpandableListAdapter group = (ExpandableListAdapter) el.getExpandableListAdapter();
    				Long groupId = el.getExpandableListAdapter().getGroupId(i);
        			
	    	                ((FragmentTabsActivity)getActivity()).cameraAudioStates.put(groupId, el.isGroupExpanded(i));
	    	    			
	    	    			for(int j = 0; j<group.getChildrenCount(i); j++)
	    	    			{
	    	    				MeasuredExpandableListView groupChild = (MeasuredExpandableListView) group.getChild(i, j);
	    	    				if(groupChild!= null)
	    	    				{
		    	    				ExpandableListAdapter childAdapter = groupChild.getExpandableListAdapter();
		    	    				if(childAdapter != null)
		    	    				{
			    		    			// Visits groups 0 to count-2 of the nested list, leaving
			    		    			// out the last one; restoreExpandedState uses the same
			    		    			// bound.
			    		    			for(int k = 0; k<childAdapter.getGroupCount()-1; k++)
			    		    			{
			    		    				Camera child = (Camera) childAdapter.getGroup(k);
			    		    				if(child!= null)
			    		    				{
			    		                		((FragmentTabsActivity)getActivity()).cameraPtzStates.put(Long.valueOf(child.getId()),groupChild.isGroupExpanded(k));	
			    		    				}
			    		    			}
		    	    				}
	    	    				}
	    	    			}
    			}
    		}
        }
    	
    }
        
    /**
     * The pending alert comes from the camera manager's user name, session id and password fields.
     * cameraId is looked up in filteredCameras, so a camera outside the current search is not
     * found.
     */
    public void handleCameraAlert(String cameraId, final ProgressBar loadingBar, final Context ctx, final LiveStreamListener listener){

    	// Here the user name field is matched against alert labels. The first four labels open the
    	// event player and CAMERA_DOWN shows a dialog. Any other value only clears the label and the
    	// session id.
    	if(getCameraManager().getUserName().equals("ANALYTICSEVENT") || getCameraManager().getUserName().equalsIgnoreCase("ALARM_MOTION") || getCameraManager().getUserName().equalsIgnoreCase("ALARM_AUDIO") || getCameraManager().getUserName().equalsIgnoreCase("ALARM_PIR") ) {
            if(loadingBar != null){
            	loadingBar.setVisibility(View.VISIBLE);
            }
            // The event player gets the listener and the standalone setup first; selectedEvent is
            // assigned before loadEvents is called.
            final RecordingListFragment eventPlayer = RecordingListFragment.newInstance(findCameraById(String.valueOf(cameraId)));
            eventPlayer.setLiveStreamListener(null);
            eventPlayer.setLiveStreamListener(listener);
            eventPlayer.initStandalone(getCameraManager(), loadingBar);
            // Integer.parseInt and Long.parseLong throw NumberFormatException when the session id
            // or password field is not numeric, and the clearing at the end of this method is then
            // not reached.
            eventPlayer.selectedEvent = new AlarmEventData(AlarmEventType.fromLabel(getCameraManager().getUserName()), Integer.parseInt(getCameraManager().getSessionId()), Long.parseLong(getCameraManager().getPassword()));
            FragmentTabsActivity tabs = (FragmentTabsActivity)getActivity();
            eventPlayer.loadEvents(tabs);
        	
	        
        	
        }
        else if(getCameraManager().getUserName().equals("CAMERA_DOWN")){
        	Camera downCamera = findCameraById(String.valueOf(cameraId));
        	// The message shows the camera name when cameraId is in filteredCameras and the raw id
        	// otherwise, giving the resource text, a colon, then for example "42".
        	String message = getResources().getString(R.string.push_camera_is_down) + ": "+(downCamera != null ? downCamera.getName() : cameraId);
            final LoadingDialog mDialog = new LoadingDialog(ctx.getString(R.string.Title_Live),message);
            mDialog.show(ctx);
        }
        // Cleared on every path, including unmatched labels. Clearing the label keeps the same
        // alert from handling the next pending camera.
        getCameraManager().setUserName("");
        getCameraManager().setSessionId("");
    }
    
    /**
     * Rebuilds allItems, filteredCameras and groupIdsWithCameras from items in one pass. Null
     * entries and types other than AlarmZone and Camera are skipped.
     */
    public void setItems(ArrayList<ListItem> items, boolean isSearching, String search, boolean exists_null){
    	if(allItems != null)
		{
    		allItems.clear();
		}
		if(groupIdsWithCameras != null)
		{
			groupIdsWithCameras.clear();
		}
		if(filteredCameras != null)
		{
			filteredCameras.clear();
		}
		
    	for(int i=0; i<items.size();i++)
		{
			if(items.get(i) != null){
				if (items.get(i) instanceof AlarmZone) {
					allItems.add((AlarmZone)items.get(i));
					if(((AlarmZone)items.get(i)).getCameraIds() != null && ((AlarmZone)items.get(i)).getCameraIds().size()>0)
					{
						groupIdsWithCameras.add(((AlarmZone)items.get(i)).getId());
					}
				} else if (items.get(i) instanceof Camera) {
					Camera cam = (Camera)items.get(i);
					// The match is a case-insensitive substring test, so search "door" keeps
					// "Front Door" and drops "Garage". When isSearching is false, every camera is
					// kept.
					if(isSearching && cam.getName().toLowerCase().contains(search.toLowerCase()))
					{
						filteredCameras.add(cam);
					}
					else
					{
						if(!isSearching)
						{
							filteredCameras.add(cam);
						}
					}
					// Group "0" is registered only when exists_null is set and a camera's group id
					// is "0" or missing.
					if(exists_null)
					{
						if(cam.getFolderId() == null||cam.getFolderId().equals("0"))
						{
							groupIdsWithCameras.add("0");
						}
					}
				}
			}
		}
        // updateCameraDetails needs allItems fully built, which is why it runs last.
        Collections.sort(allItems, new GroupNameComparator());
        updateCameraDetails();
    }
    
    
	/**
	 * Orders cameras with String.compareTo, which is case-sensitive: "Zoo" sorts before "attic"
	 * because uppercase letters have lower codes.
	 */
	public class CameraNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareCameraNames((ListItem) o1, (ListItem) o2);
        }
        public int compareCameraNames(ListItem o1, ListItem o2) {
            return ((Camera)o1).getName().compareTo(((Camera)o2).getName());
        }
    }
	
	/**
	 * Orders zones by name. A null item or null name compares as equal (0), and a
	 * NullPointerException during the comparison is caught and treated as greater (1). Items that
	 * are not AlarmZone throw ClassCastException, which is not caught.
	 */
	public class GroupNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareGroupNames((ListItem) o1, (ListItem) o2);
        }
        public int compareGroupNames(ListItem o1, ListItem o2) {
            int ret = 0;
            try{
                if(((AlarmZone)o1)!= null && ((AlarmZone)o2)!=null)
                {
                    if(((AlarmZone)o1).getName() != null && ((AlarmZone)o2).getName() != null)
                    {
                    	ret = ((AlarmZone)o1).getName().compareTo(((AlarmZone)o2).getName()); 
                    }
                }
            }
            catch(NullPointerException e){
                e.printStackTrace();
                ret = 1;
            }
            return ret;
        }
    }
	
	/**
	 * Works only when the activity's cameraItems is non-null and visibleItems is empty; in every
	 * other case it just hides noCamerasLayout.
	 */
	protected void updateEmptyState(final List<ListItem> visibleItems, final String searchText) {
		
		FragmentTabsActivity activity = (FragmentTabsActivity)getActivity();
		
		// We set the no cameras warning if no items achieved with the current filter
		if (activity.cameraItems != null && visibleItems.size() == 0){
            	if(noCamerasLayout!= null)
            	{
            		noCamerasLayout.setVisibility(View.VISIBLE);
            	}
            	
            // With an empty search, the message and add button depend on
            // ADD_MANUALLY_CAMERA_RIGHTS. With a search, the no-result text shows and the button
            // hides.
            if(searchText.equals("")){
            	
        	   if(getCameraManager().getAccountInfo().getAccountRights().hasRight((UserRight.ADD_MANUALLY_CAMERA_RIGHTS))){
        		   if(addButton != null)
        		   {
        			   addButton.setVisibility(View.VISIBLE);
        		   }
        		   // Outside special mode the button adds WifiEnableFragment through the activity.
        		   // In special mode it relabels the message and button and opens a
        		   // TaggedFragmentDialog instead. Each call replaces the previous click listener.
        		   if(!isSpecialMode){
					   if(addButton != null)
					   {
			               addButton.setOnClickListener(new  OnClickListener() {
			                  @Override
			                  public void onClick(final View v) {
			                     final FragmentTabsActivity activity = (FragmentTabsActivity)getActivity();
			                     activity.addFragment(new WifiEnableFragment(), true);
			                  }
			               });
					   }
        		   }
        		   else{
	                   if(emptyMessage!= null)
	                   {
	                       emptyMessage.setText(getResources().getString(R.string.LiveStreamViewController_NoCameraInAccount));
	                   }
	                   if(addButton != null)
	                   {
	                       addButton.setText(getResources().getString(R.string.CameraSettings_AddCamera));
	                       addButton.setOnClickListener(new  OnClickListener() {
	                           @Override
	                           public void onClick(final View v) {
	                              TaggedFragmentDialog addDialog = new TaggedFragmentDialog();
	                              addDialog.show(((FragmentTabsActivity)getActivity()).getSupportFragmentManager(), "dialog_container");
	                           }
	                        });
	                   }
        		   }
        	   }
        	   else{
        		   if(addButton != null)
        		   {
        			   addButton.setVisibility(View.GONE);
        		   }
        		   if(emptyMessage!= null)
        		   {
	        		   emptyMessage.setText(getResources().getString(R.string.NoCamerasForGroupsInAccount));
        		   }
        	   }
        	   
        	}
        	else {
        		if(addButton != null)
        		{
        			addButton.setVisibility(View.GONE);
        		}
				if(emptyMessage != null)
				{
	            	emptyMessage.setVisibility(View.VISIBLE);
	            	emptyMessage.setText(getResources().getString(R.string.None_Result_Search_Message));
				}
        	}
        }
        else {	// Otherwise we unset the no_cameras warning
        	if(noCamerasLayout!= null)
        	{
        		noCamerasLayout.setVisibility(View.GONE);
        	}
        }
	}    
	
    /**
     * && binds tighter than ||, so the result is true only for RECORDING_CAMERAS, and then only
     * when the account has LOCK_RECORDINGS or is a demo account. Every other view type gives
     * false.
     */
    protected boolean hasLockRecordingsRight(CameraListType viewType) {
    	return (viewType == CameraListType.RECORDING_CAMERAS) && (getCameraManager().getAccountInfo().getAccountRights().hasRight((UserRight.LOCK_RECORDINGS))) 
    			|| (viewType == CameraListType.RECORDING_CAMERAS ) && (getCameraManager().getAccountInfo().isDemoAccount());
    }
    
	/**
	 * Grows the view over 100 ms. Before any animateCollapse, savedAnimationHeight is 0, so every
	 * frame keeps the view at 0 height until the last one sets WRAP_CONTENT.
	 */
	public void animateExpand(View v) {
        v.setVisibility(View.VISIBLE);
        final ExpandCollapseAnimation animation = new ExpandCollapseAnimation(v, 100, ExpandCollapseAnimation.EXPAND);
        
        // Restores the view height saved by the last collapse
    	animation.setStartHeight(savedAnimationHeight);
    	
        animation.setAnimationListener(new AnimationListener() {
        
            public void onAnimationEnd(Animation animation) {
            }
        
            public void onAnimationRepeat(Animation animation) {
        
            }
        
            public void onAnimationStart(Animation animation) {
        
            }
        
        });    
        
        v.startAnimation(animation);
    }
    
    /**
     * Written by animateCollapse just before it starts and read by animateExpand. It is one value
     * for the whole fragment, shared by every view either method animates.
     */
    private int savedAnimationHeight;
    
    
    /*
     * Handle the highlighting of the proper tab for Zones, Groups or Locked views
     * 
     * @param viewType 	type of the view to handle properly the Locked tab 
     * 		(only if the user has right to lock recordings, it will be displayed)
     */
    protected void updateSelectorColors(CameraListType viewType) {
    	
    	if (!hasLockRecordingsRight(viewType)) {
    		// Only the current page's tab is blue with white text, and the others are white with
    		// grey text. A page index that matches no SelectorType ordinal leaves the colours
    		// unchanged.
    		if (viewPager.getCurrentItem() == SelectorType.SELECTOR_ZONE.ordinal()) {
    			cameraSelector.setBackgroundResource(R.drawable.blue_left_rounded_border);
    			groupSelector.setBackgroundResource(R.drawable.white_right_rounded_border);

    			cameraSelector.setTextColor(getResources().getColor(R.color.white));
    			groupSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
    		}	    		
    		else if (viewPager.getCurrentItem() == SelectorType.SELECTOR_GROUP.ordinal()) {				
    			cameraSelector.setBackgroundResource(R.drawable.white_left_rounded_border);
    			groupSelector.setBackgroundResource(R.drawable.blue_right_rounded_border);

    			cameraSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
    			groupSelector.setTextColor(getResources().getColor(R.color.white));
    		}
		}
		else {
			// In three-tab mode the middle tab takes a plain background colour instead of a
			// bordered drawable: white when idle and blue_fonts when selected.
			if (viewPager.getCurrentItem() == SelectorType.SELECTOR_ZONE.ordinal()) {
				cameraSelector.setBackgroundResource(R.drawable.blue_left_rounded_border);
				groupSelector.setBackgroundColor(getResources().getColor(R.color.white));
				lockedSelector.setBackgroundResource(R.drawable.white_right_rounded_border);
				
				cameraSelector.setTextColor(getResources().getColor(R.color.white));
				groupSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
				lockedSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
			}	    		
			else if (viewPager.getCurrentItem() == SelectorType.SELECTOR_GROUP.ordinal()) {				
				cameraSelector.setBackgroundResource(R.drawable.white_left_rounded_border);
				groupSelector.setBackgroundColor(getResources().getColor(R.color.blue_fonts));
				lockedSelector.setBackgroundResource(R.drawable.white_right_rounded_border);

				cameraSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
				groupSelector.setTextColor(getResources().getColor(R.color.white));
				lockedSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
			}
			else if (viewPager.getCurrentItem() == SelectorType.SELECTOR_LOCKED.ordinal()) {				
				cameraSelector.setBackgroundResource(R.drawable.white_left_rounded_border);
				groupSelector.setBackgroundColor(getResources().getColor(R.color.white));
				lockedSelector.setBackgroundResource(R.drawable.blue_right_rounded_border);

				cameraSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
				groupSelector.setTextColor(getResources().getColor(R.color.grey_subtitle));
				lockedSelector.setTextColor(getResources().getColor(R.color.white));
			}
		}
    }
    
    /**
     * Animates a view's layout height: each frame writes m_layoutParams.height and requests
     * layout. EXPAND runs from 0 up to m_startHeight and then settles on WRAP_CONTENT. COLLAPSE
     * runs from m_startHeight down toward 0 and then sets the view GONE.
     */
    public class ExpandCollapseAnimation extends Animation {
        public static final int COLLAPSE = 1;
        public static final int EXPAND = 0;
        
        private View m_view;
        private int m_type;
        private int m_startHeight;
        private android.widget.LinearLayout.LayoutParams m_layoutParams;
        
        public ExpandCollapseAnimation(View mView, int durationMillis, int type) {
                setDuration(durationMillis);
                
                this.m_view = mView;
                // Taken from the current height here; animateExpand overrides it through
                // setStartHeight.
                this.m_startHeight = this.m_view.getHeight();
                // The new LinearLayout.LayoutParams copy only width and height, so margins or
                // weight on the old params are not carried into the animated params.
                this.m_layoutParams = new LinearLayout.LayoutParams(mView.getLayoutParams().width, mView.getLayoutParams().height);
                this.m_type = type;

                // EXPAND starts from height 0. Any other type starts at WRAP_CONTENT, so the view
                // keeps its natural size until the first frame.
                switch ( this.m_type ) {
                case EXPAND:
                        this.m_layoutParams.height = 0;
                        break;
                default:
                        this.m_layoutParams.height = LayoutParams.WRAP_CONTENT;
                        break;
                }
                
                mView.setLayoutParams(this.m_layoutParams);
                mView.setVisibility(View.VISIBLE);
        }
        public int getViewHeight() {
        	return m_view.getHeight();
        }
        
        public void setStartHeight(int height) {
        	m_startHeight = height;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                
                // Worked example with m_startHeight 120: at interpolatedTime 0.25, EXPAND sets 30
                // and COLLAPSE sets 90. The int cast truncates, so 0.33 gives 39 and 80.
                if ( interpolatedTime < 1.0f ) {
                        
                        // Calculating the new height, and setting it
                        switch ( m_type ) {
                        case EXPAND:
                                m_layoutParams.height = (int) (m_startHeight * interpolatedTime);
                                break;
                        default:
                                m_layoutParams.height = (int) (m_startHeight * (1-interpolatedTime) );
                                break;
                        }
                        
                        // Invalidating the layout, making us seeing the changes we made
                        m_view.requestLayout();

                // Making it gone in the end if we were collapsing
                } else {
                        // On the final frame, EXPAND goes back to WRAP_CONTENT so later content
                        // changes can resize the view, while COLLAPSE sets GONE so the view takes
                        // no space.
                        switch ( m_type ) {
                        case EXPAND:
                                m_layoutParams.height = LayoutParams.WRAP_CONTENT;
                                m_view.requestLayout();
                                break;
                        default:
                                m_view.setVisibility(View.GONE);
                                break;
                        }
                }
        }
    }    
	
	 /**
	  * For each filtered camera, finds the first zone in allItems whose id equals the camera's
	  * folder id and copies that zone's private and disarmed flags onto the camera. Cameras with
	  * no folder id or no matching zone keep their current flags. The work is one comparison per
	  * camera and zone pair.
	  */
	 private void updateCameraDetails(){
	        for(ListItem itemCam : filteredCameras)
			{
				for(int i=0; i<allItems.size(); i++)
				{
					if(((Camera)itemCam).getFolderId() != null && ((Camera)itemCam).getFolderId().equals(allItems.get(i).getId()))
					{
						((Camera)itemCam).setPrivate(((AlarmZone)allItems.get(i)).isPrivate());
						((Camera)itemCam).setDisarmed(((AlarmZone)allItems.get(i)).isDisarmed());
						break;
					}
				}
			}
	    }
			
	/**
	 * Linear scan by id that returns null when no zone matches; sortLists copes with that by
	 * skipping null entries.
	 */
	protected ListItem findGroupById(String groupId){
  		for(int i=0; i<allItems.size(); i++)
  		{
  			if(allItems.get(i).getId().equals(groupId))
  				return (AlarmZone)allItems.get(i);
  		}
  		return null;
  	}
	
	/**
	 * Linear scan of filteredCameras only. It returns null when the id is absent or filtered out
	 * by the current search.
	 */
	protected Camera findCameraById(String cameraId){
      	for(int j=0; j<filteredCameras.size(); j++)
      	{
      		if(filteredCameras.get(j).getId().equals(cameraId))
      		{	
      			return (Camera)filteredCameras.get(j);
      		}
      	}
      	return null;
  	}
	
	/**
	 * Applies the states saved by saveExpandedState by calling expandGroup on rows stored as true.
	 * It never collapses anything, so rows already expanded or missing from the maps stay as they
	 * are.
	 */
	public void restoreExpandedState(AnimatedExpandableListView el, CameraListType viewType, String fromView){
    	int groupCount;
    	if(el.getAdapter()!= null && el != null && el.getAdapter().getCount() != 0)
        {
    		if(fromView.equals("locations"))
    		{
    			if(((FragmentTabsActivity)getActivity()).cameraLiveStates != null && groupIdsWithCameras!=null)
    			{
    				groupCount = el.getExpandableListAdapter().getGroupCount();
    				for(int i = 0; i<groupCount; i++){
    					AlarmZone alarmZone = (AlarmZone)el.getExpandableListAdapter().getGroup(i);
    					// == true unboxes the stored Boolean. containsKey guarantees a value was
    					// put, and saveExpandedState only ever stores the boolean from
    					// isGroupExpanded.
    					if(alarmZone!= null && ((FragmentTabsActivity)getActivity()).cameraLiveStates.containsKey(Long.valueOf(alarmZone.getId())) && ((FragmentTabsActivity)getActivity()).cameraLiveStates.get(Long.valueOf(alarmZone.getId())) == true){
    						el.expandGroup(i);
    					}
    				}
    			}
    		}
    		else if(fromView.equals("groups"))
    		{
    			groupCount = el.getExpandableListAdapter().getGroupCount();
    			
    			for(int i = 0; i<groupCount; i++){	
    				CameraGroup group = (CameraGroup)el.getExpandableListAdapter().getGroup(i);
    				if(group!= null && ((FragmentTabsActivity)getActivity()).cameraRecordStates != null && (((FragmentTabsActivity)getActivity()).cameraRecordStates.containsKey(Long.valueOf(group.getId()))) 
    						&& (((FragmentTabsActivity)getActivity()).cameraRecordStates.get(Long.valueOf(group.getId())) == true))
    				{
    					el.expandGroup(i);
    				}
    			}
    		}
    		else if(fromView.equals("lock_recordings"))
    		{
    			if(((FragmentTabsActivity)getActivity()).cameraAudioStates != null && groupIdsWithCameras!=null)
    			{
    				groupCount = el.getExpandableListAdapter().getGroupCount();
    				for(int i = 0; i<groupCount; i++){
	    				Long groupId = el.getExpandableListAdapter().getGroupId(i);
	        			// Only the top-level group whose adapter id is 123456789 is restored, and
	        			// its nested camera lists are restored only inside this branch; other
	        			// groups keep their current state.
	        			if((groupId == 123456789) && (((FragmentTabsActivity)getActivity()).cameraAudioStates != null) && (((FragmentTabsActivity)getActivity()).cameraAudioStates.containsKey(groupId))){
	        				if(((FragmentTabsActivity)getActivity()).cameraAudioStates.get(groupId) == true){
	        					el.expandGroup(i);
	        				}		
	        				
	        				ExpandableListAdapter group = (ExpandableListAdapter) el.getExpandableListAdapter();
	    	    			for(int j = 0; j<group.getChildrenCount(i); j++)
	    	    			{
	    	    				MeasuredExpandableListView groupChild = (MeasuredExpandableListView) group.getChild(i, j);
	    	    				if(groupChild!= null)
	    	    				{
		    	    				ExpandableListAdapter childAdapter = groupChild.getExpandableListAdapter();
		    	    				if(childAdapter != null)
		    	    				{
		    	    					// Uses the same bound as the save, so the last group of
		    	    					// each nested list is not visited.
		    	    					for(int k = 0; k<childAdapter.getGroupCount()-1; k++)
			    		    			{
			    		    				Camera child = (Camera) childAdapter.getGroup(k);
			    		    				if(child!= null && (((FragmentTabsActivity)getActivity()).cameraPtzStates != null) && (((FragmentTabsActivity)getActivity()).cameraPtzStates.containsKey(Long.valueOf(child.getId())))
			    		    						&& (((FragmentTabsActivity)getActivity()).cameraPtzStates.get(Long.valueOf(child.getId())) == true))
			    		    			    {
			    		    					groupChild.expandGroup(k); 				
			    		    			    }
			    		    			}
		    	    				}
	    	    				}
	    	    			}
	        			}
        			}
    			}
    		}
        }
    }
	
	/**
	 * Applies the search filter again and rebuilds only filteredCameras. allItems and
	 * groupIdsWithCameras are left untouched, and updateCameraDetails is not run, so cameras keep
	 * whatever private and disarmed flags they already carry.
	 */
	public void filterCameras(ArrayList<ListItem> items, boolean isSearching, String search, boolean exists_null){
    	if(filteredCameras != null)
		{
			filteredCameras.clear();
		}
		for(int i=0; i<items.size();i++)
		{
			if(items.get(i) != null){
				if (items.get(i) instanceof Camera) {
					Camera cam = (Camera)items.get(i);
					if(isSearching && cam.getName().toLowerCase().contains(search.toLowerCase()))
					{
						filteredCameras.add(cam);
					}
					else
					{
						if(!isSearching)
						{
							filteredCameras.add(cam);
						}
					}
				}
			}
		}
    }
	
	/**
	 * Unlike updateEmptyState, this method only ever shows views. When cameraItems is null or
	 * visibleItems is not empty it changes nothing, and hideEmptyViews is what hides the empty
	 * views again.
	 */
	protected void updateGroupsEmptyState(final List<ListItem> visibleItems, final String searchText){

		FragmentTabsActivity activity = (FragmentTabsActivity)getActivity();			
        if (activity.cameraItems != null){
        	// We set the no cameras warning if no items achieved with the current filter

        	if(visibleItems.size() == 0){
        		
        		// Special mode shows noGroupsLayout; otherwise noCamerasLayout is reused with the
        		// group text.
        		if(!isSpecialMode) {
	        		if(noCamerasLayout!= null)
	        		{
	            		noCamerasLayout.setVisibility(View.VISIBLE);
	        		}
        		}
        		
				if(isSpecialMode) {
		    		if(noGroupsLayout!= null)
		    		{
		    			noGroupsLayout.setVisibility(View.VISIBLE);
		    		}
				}
            	
        		// we show the corresponding options (No results - Result not found) if a search mode
            	if(searchText.equals("")){
            		
            		if(!isSpecialMode && emptyMessage != null) {
                        emptyMessage.setText(getResources().getString(R.string.No_Groups_Message));
                    }
            		
					if(emptyGroupMessage != null) {
                        emptyGroupMessage.setText(getResources().getString(R.string.No_Groups_Message));
                    }
				
            		// ADD_GROUP decides whether the add buttons are offered. Without it, addButton
            		// hides, and addGroupButton hides too in special mode.
            		if(getCameraManager().getAccountInfo().getAccountRights().hasRight((UserRight.ADD_GROUP)))
            		{
            			if (!isSpecialMode) {
                			if(addButton != null)
                			{
                	            addButton.setText(getResources().getString(R.string.CameraGroupsSettings_AddGroup));
                	            addButton.setOnClickListener(new  OnClickListener() {
                	               @Override
                	               public void onClick(final View v) {
                	            	   FragmentManager fm = getActivity().getSupportFragmentManager();
                	                   // popBackStack only queues a pop, so this loop queues one
                	                   // pop per current entry. The call with flag 1
                	                   // (POP_BACK_STACK_INCLUSIVE) then pops everything, and the
                	                   // groups settings screen is added afterwards.
                	                   for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                	                       fm.popBackStack();
                	                   }
                	                   fm.popBackStack(null, 1);

                	               	final FragmentTabsActivity activity = (FragmentTabsActivity)getActivity();

                	               	activity.addFragment(SettingsMainFragment.createForGroups(), false);
                	               }
                	            });
                			}
            			}
            			
						// Listener to add group from dialog
						if(addGroupButton != null)
						{
							addGroupButton.setText(getResources().getString(R.string.CameraGroupsSettings_AddGroup));
							addGroupButton.setOnClickListener(new  OnClickListener() {
			                   @Override
			                   public void onClick(final View v) {
			                      FragmentContainerDialog addDialog = new FragmentContainerDialog();
			                      addDialog.show(((FragmentTabsActivity)getActivity()).getSupportFragmentManager(), "dialog_container_add_new_group");     			                      
			                   }
			                });
						}
            		}
            		else {
						if(isSpecialMode) {
	            			if(addGroupButton != null)
	            			{
	            				addGroupButton.setVisibility(View.GONE);
	            			}
						}
            			if(addButton != null)
            			{
            				addButton.setVisibility(View.GONE);
            			}

            	   }
            	}
            	else {
            		
            		if(!isSpecialMode && emptyMessage != null) {
						emptyMessage.setText(getResources().getString(R.string.None_Result_Search_Message));
						
					}
					
					if(emptyGroupMessage != null) {
						emptyGroupMessage.setText(getResources().getString(R.string.None_Result_Search_Message));
					}
				
					if(isSpecialMode) {
						if(addGroupButton != null)
						{
							addGroupButton.setVisibility(View.GONE);
						}
					}
            		
            		if(addButton != null)
            		{
            			addButton.setVisibility(View.GONE);
            		}
            	}
            }
            
        }
	}
	
	/**
	 * Hides both empty-state layouts. updateGroupsEmptyState never hides them itself.
	 */
	public void hideEmptyViews() {
		if (noCamerasLayout != null) {
			noCamerasLayout.setVisibility(View.GONE);
		}
		if (noGroupsLayout != null) {
			noGroupsLayout.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Saves the bar's height before shrinking it, so the next animateExpand can grow back to that
	 * height. The camera manager is refreshed when the 100 ms collapse ends.
	 */
	public void animateCollapse(View v) {
        final ExpandCollapseAnimation animation = new ExpandCollapseAnimation(v, 100, ExpandCollapseAnimation.COLLAPSE);
        // The height must be read here, before the animation starts shrinking the view; reading it
        // later would save a smaller height.
        savedAnimationHeight = animation.getViewHeight();
        animation.setAnimationListener(new AnimationListener() {
        
            public void onAnimationEnd(Animation animation) {
            	refreshCameraManager();
            }
        
            public void onAnimationRepeat(Animation animation) {
        
            }
        
            public void onAnimationStart(Animation animation) {
        
            }
        
        });

        v.startAnimation(animation);
    }

}
