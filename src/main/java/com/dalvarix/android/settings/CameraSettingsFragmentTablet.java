/*
 * Shows a tablet camera settings screen, with a two-row menu on the left and a child fragment in a
 * right-hand pane. onCreate unpacks the arguments bundled by createArguments. onCreateView then
 * builds the menu, opens general camera settings in the right pane and reads whether the camera
 * supports wireless mode. Tapping the first row reopens general settings. Tapping the second opens
 * the Wi-Fi wizard with a DeviceInfo built from the stored brand, model, ip, mac and port, or
 * shows an info dialog when wireless mode is off.
 */
package com.dalvarix.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvalin.core.DeviceInfo;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiSettingsFragment;
import com.dalvarix.android.dialog.DetailsDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;

public class CameraSettingsFragmentTablet extends CameraFragment{
	private SettingsAdapter adapter;
	private ArrayList<SettingRow> rows;
	private boolean wirelessEnabled;
	private ListView list;
	private View view;
	private String mode = "addCamera";
	private Camera camera;
	/**
	 * Static, so the most recent newInstance call decides for every instance whether onCreateView
	 * selects the settings item in the activity menu.
	 */
	private static boolean fromMenu;
	private String brand;
	private String model;
	private String ip;
	private String mac;
	private String port;
	private String cameraName;
	private String folder;
	private String cameraId;

	
	/**
	 * Resets fromMenu to false, so onCreateView will select the settings menu item.
	 */
	public static CameraSettingsFragmentTablet newInstance(String mode, Camera camera,String brand,String model,String ip,String mac,String port, String name, String folder, String cameraid){
		CameraSettingsFragmentTablet fragment = new CameraSettingsFragmentTablet();
		fragment.setArguments(createArguments(mode, camera, brand, model, ip, mac, port, name, folder, cameraid));
		fromMenu = false;
		return fragment;
	}
	
	public static CameraSettingsFragmentTablet newInstance(String mode, Camera camera,String brand,String model,String ip,String mac,String port, String name, String folder, String cameraid, boolean fromMenu){
		CameraSettingsFragmentTablet fragment = new CameraSettingsFragmentTablet();
		CameraSettingsFragmentTablet.fromMenu = fromMenu;
		fragment.setArguments(createArguments(mode, camera, brand, model, ip, mac, port, name, folder, cameraid));
		return fragment;
	}

	public static Bundle createArguments(String mode, Camera camera,String brand,String model,String ip,String mac,String port, String namecamera, String folder, String cameraid) {
		Bundle bundle = new Bundle();
		bundle.putString("mode_settings", mode);
		bundle.putParcelable("camera_item", camera);
		bundle.putString("brand", brand);
		bundle.putString("model", model);
		bundle.putString("ip", ip);
		bundle.putString("mac", mac);
		bundle.putString("port", port);
		bundle.putString("namecamera", namecamera);
		bundle.putString("folder", folder);
		bundle.putString("id_camera", cameraid);
		return bundle;
	}
	
	/**
	 * Placeholder row: the adapter picks text and icon by position alone, so type and value are
	 * not read.
	 */
	private class SettingRow{

		public int type;
		public int value;
		public SettingRow(int type, int value){
			this.type = type;
			this.value = value;
		}
	}

	private void readWirelessSetting(){
		// Only the exact string "yes" enables wireless settings; any other value, including a
		// different case, leaves the flag false.
		if (camera.getSupportsWirelessMode().equals("yes")){
			wirelessEnabled = true;
		}
		else{
			wirelessEnabled = false;
		}
	}
	
	
	protected class SettingsAdapter extends ArrayAdapter<SettingRow> {
		private final Context context;
		private final ArrayList<SettingRow> rows;

		public SettingsAdapter(Context context, ArrayList<SettingRow> rows) {
			super(context, R.layout.settings_main_row, rows);
			this.context = context;
			this.rows = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView; positions past 1
			// keep the layout's default text and image.
			LayoutInflater inflater = LayoutInflater.from(context);
			View rowView = inflater.inflate(R.layout.settings_main_row, parent, false);
			TextView title = (TextView) rowView.findViewById(R.id.title_main_settings);
			ImageView image = (ImageView) rowView.findViewById(R.id.image_main_setting);
			switch (position) {
			case 0:
				title.setText(R.string.general_camera_settings);
				image.setImageResource(R.drawable.settings_cameras);
				break;
			case 1:
				title.setText(R.string.wireless_settings_wizard);
				image.setImageResource(R.drawable.wifi_icon);
				break;
			}
			return rowView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings_camera_tablet, container, false);	
		if (!fromMenu){
			FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
			activity.selectMenuItem(R.id.item_menu_settings);			
		}
		TextView camName = (TextView) view.findViewById(R.id.bar_title);
		camName.setText(cameraName);
		list = (ListView) view.findViewById(R.id.setting_main_list);
		// Cleared first so that a recreated view does not append a second pair of rows to the list
		// kept from onCreate.
		rows.clear();
		rows.add(new SettingRow(0, 1));
		rows.add(new SettingRow(1, 1));
		adapter = new SettingsAdapter(view.getContext(), rows);
		list.setAdapter(adapter);		
		list.setClickable(true);			
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relative_layout_setting_row);
				switch (position) {
				case 0: // Camera settings
					CameraFragment fragment = AddCameraFragment.newUpdateInstance("updateCamera", camera, "");
					showInRightContainer(fragment);
					break;
				case 1:
					// Set at the end of onCreateView, and stays false when no camera was passed.
					if (wirelessEnabled) {		
						DeviceInfo device = new DeviceInfo(brand, model, ip, mac, port);
						CameraFragment wifiFragment = WifiSettingsFragment.newInstance(device, cameraName, folder, camera.getId(), "updateCamera");
						showInRightContainer(wifiFragment);
					}
					else{
						LoadingDialog dialog=new LoadingDialog(getString( R.string.Info ),getString( R.string.no_wireless_settings ));
						dialog.show(CameraSettingsFragmentTablet.this.view.getContext());
					}
				}
			}
		});
			
		// Opens general settings in the right pane right away.
		CameraFragment fragment = AddCameraFragment.newUpdateInstance("updateCamera", camera, "");
		showInRightContainer(fragment);	

		// Runs after general settings are shown, which never read wirelessEnabled.
		if (camera != null){
			readWirelessSetting();
		}
		return view;

	}

	
	public void refreshActivity(){
		// Closes the hosting dialog when this fragment sits inside a DetailsDialog; under any
		// other parent it does nothing.
		if(getParentFragment() instanceof DetailsDialog){
			((android.support.v4.app.DialogFragment)getParentFragment()).dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments=getArguments();
		// Without arguments, camera is null, every string field stays null and mode keeps
		// "addCamera".
		if(arguments!=null){
			mode = getArguments().getString("mode_settings");
			camera = arguments.getParcelable("camera_item");	
			brand = getArguments().getString("brand");
			model = getArguments().getString("model");
			ip = getArguments().getString("ip");
			mac = getArguments().getString("mac");
			port = getArguments().getString("port");
			cameraName = getArguments().getString("namecamera");
			folder = getArguments().getString("folder");
			cameraId = getArguments().getString("id_camera");
		}
		else{
			camera = null;
		}
		// Stays false until onCreateView reads the camera's wireless support.
		rows = new ArrayList<SettingRow>(2);
		wirelessEnabled = false;
	}

	public void showInRightContainer(CameraFragment fragment) {
		// Does nothing when the layout has no right-hand container. Otherwise it clears the
		// activity's back-press listener and pops the child back stack. It then replaces the
		// pane's content without adding that change to the back stack.
		if (view.findViewById(R.id.fragments_container_right_settings_camera) != null)
		{
			// The cast requires the view's context to be a FragmentTabsActivity.
			FragmentTabsActivity activity = (FragmentTabsActivity)view.getContext();
			activity.setBackPressListener((FragmentTabsActivity.BackPressListener)null);
			getChildFragmentManager().popBackStack((String) null, 1);			
			getChildFragmentManager().beginTransaction().replace(R.id.fragments_container_right_settings_camera,fragment).commit();	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view to Google Analytics under the name SettingsCameraFragmentTablet on
		// every resume.
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set( "&cd", "SettingsCameraFragmentTablet" );
		tracker.send( MapBuilder.createAppView().build() );
	}
	
}
