/*
 * Builds the dashboard list of alarm zones, one row per selected zone, showing the zone's name and
 * mode label. A tap on a row's mode control opens mode selection, either through a registered
 * listener or by showing a fragment. setZones is the entry point: it clears the container, keeps
 * the camera list for the armed check, and binds the add-zone button. startCamerasService
 * separately resets the camera service cache, starts the service and shows the progress bar.
 */
package com.dalvarix.android.dashboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.SelectModeFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.settings.SettingsFolderFragment;
import com.dalvarix.android.settings.SettingsMainFragment;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.fonts.BoldFontTextView;
import com.prosegur.android.R;

import java.util.HashSet;
import java.util.List;

public class ZoneModesView {

	private LinearLayout zoneModesLayout;
	private RelativeLayout selectModeLayout;
	private TextView zoneNameView;
	private TextView zoneModeView;
	private BoldFontTextView addZoneButton;

	private FragmentTabsActivity activity;
	private Context context;
	private View rootView;
	
	private CameraListType mode;
	private LayoutInflater inflater;
	/**
	 * Set from CameraManager.isTablet(). It chooses between listener callbacks and fragment
	 * navigation, and it also decides which settings screen the add button opens.
	 */
	private boolean isPremium;
	private ProgressBar progressBar;
	/**
	 * Kept from the last setZones call so addZoneRow can filter each zone's cameras when deciding
	 * whether its mode control is shown.
	 */
	List<ListItem> cameras;
	private ZoneModeListener listener;

	public interface ZoneModeListener {
		public void onZoneModeSelected(AlarmZone zone);
	}
	
	public ZoneModesView(View v, Context c, CameraListType mode, FragmentTabsActivity a, ProgressBar bar, LayoutInflater inflater) {
		rootView = v;
		context = c;
		this.mode = mode;
		activity = a;
		progressBar = bar;
		
		this.inflater = inflater;
		isPremium = CameraManager.isTablet();
	}
	
	/**
	 * The listener is used only on premium devices that have one registered. Otherwise a
	 * SelectModeFragment is built from the zone's name, id and profile and shown.
	 */
	private void openZoneMode(AlarmZone zone)  {
		if (zone != null) {
			if (isPremium && listener != null) {
				listener.onZoneModeSelected(zone);
			} else {
				SelectModeFragment selectMode = SelectModeFragment.newInstance(zone.getName(), zone.getId(), zone.getProfile());
				if (activity instanceof FragmentTabsActivity) {
					activity.showFragment(selectMode, true);
				}
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addZoneRow(final AlarmZone zone, HashSet<String> allDisarmedZones) {
		View rowView = inflater.inflate(R.layout.dashboard_zone_mode_item, null, false);
		
		zoneNameView = (TextView) rowView.findViewById(R.id.title_name_zone_textview);
		zoneNameView.setText(zone.getName());
		zoneModeView = (TextView) rowView.findViewById(R.id.title_name_mode_textview);
		zoneModeView.setText(AlarmZone.modeLabel(context, zone.getProfile()));
		
		selectModeLayout = (RelativeLayout) rowView.findViewById(R.id.selectModeLayout);
		// The raw cast reuses the ListItem list as a Camera list. The mode control is hidden and
		// made unclickable when the zone is armed for its filtered cameras or its id is in the
		// disarmed set, and only then is no click listener attached.
		if (zone.isArmedFor(zone.filterCameras((List<Camera>) (List) cameras)) || allDisarmedZones.contains(zone.getId())) {
			selectModeLayout.setVisibility(View.INVISIBLE);
			selectModeLayout.setOnClickListener(null);
		} else {
			selectModeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openZoneMode(zone);
				}
			});
		}
		// Only the exact profile string "SILENT" shows the bell icon.
		if (zone.getProfile().equals("SILENT")) {
			rowView.findViewById(R.id.bell_silent_mode).setVisibility(View.VISIBLE);
		}
		
		zoneModesLayout.addView(rowView);
		
		// Each row is followed by a white separator whose height comes from a dimension resource
		// converted by CameraManager.dpToPx.
		ImageView imgSeparator = new ImageView(context);

		RelativeLayout.LayoutParams imgSeparatorParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, CameraManager.dpToPx(context, R.dimen.height_separator_group_box));
		imgSeparatorParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		imgSeparator.setLayoutParams(imgSeparatorParam);
		imgSeparator.setBackgroundColor(context.getResources().getColor(R.color.white));
		
		zoneModesLayout.addView(imgSeparator);
	}
	
	private void bindAddButton() {
		addZoneButton = (BoldFontTextView) this.rootView.findViewById(R.id.add_zone_button);
		addZoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAddZone();
			}
		});
	}
	
	private void openAddZone() {
		// The premium path clears the back stack before adding the locations settings screen, and
		// the other path adds the settings folder on top of the current stack.
		if (isPremium) {
			SettingsMainFragment settingsMain = SettingsMainFragment.createForLocations();
			if (activity instanceof FragmentTabsActivity) {
				activity.clearBackStack();
				activity.addFragment(settingsMain, true);
			}
		} else {
			SettingsFolderFragment settings = new SettingsFolderFragment();
			if (activity instanceof FragmentTabsActivity) {
				activity.addFragment(settings, true);
			}
		}
	}
	
	public void startCamerasService() {
		FragmentTabsActivity.setActive(true);
		// The cache is reset before the service starts, and the current mode's label is passed as
		// the "mode" extra.
		CamerasService.resetCache();
		context.startService(new Intent(context, CamerasService.class).putExtra("mode", mode.getLabel()));
		if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); }
	}
	
	public void setListener(ZoneModeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only zones whose id is in zoneIds get a row. A null zones list fails at the size check. With
	 * a null camera list the empty-camera check is skipped and rows are still added.
	 */
	public void setZones(List<ListItem> zones, List<ListItem> cameras, HashSet<String> zoneIds, HashSet<String> disarmedZones) {
		zoneModesLayout = (LinearLayout) rootView.findViewById(R.id.zone_modes_layout);
		zoneModesLayout.removeAllViews();
		this.cameras = cameras;
		
		if (zones.size() > 0) {
			for (int i = 0; i < zones.size(); i++) {
				// A non-null but empty camera list replaces the rows with the no-zones message
				// explaining that there are no cameras, and on tablets the zones scroll view is
				// hidden too.
				if (cameras != null && cameras.size() == 0) {
					zoneModesLayout.setVisibility(View.GONE);
					rootView.findViewById(R.id.no_zones_layout).setVisibility(View.VISIBLE);
					if (CameraManager.isTablet()) {
						((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones)).setVisibility(View.GONE);
					}
					((TextView) rootView.findViewById(R.id.no_zones__message)).setText(R.string.No_Zones_Availables_No_Cameras);
				} else if (zoneIds.contains(zones.get(i).getId())) {
					addZoneRow((AlarmZone) zones.get(i), disarmedZones);
				}
			}
		} else {
			// With no zones the no-zones layout is shown, and the scroll view is hidden only for
			// premium devices.
			zoneModesLayout.setVisibility(View.GONE);
			rootView.findViewById(R.id.no_zones_layout).setVisibility(View.VISIBLE);
			if (isPremium) {
				((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones)).setVisibility(View.GONE);
			}
		}
		
		// The add button is rebound on every call, whether or not any rows were added.
		bindAddButton();
	}
}
