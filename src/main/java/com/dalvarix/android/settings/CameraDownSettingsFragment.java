/*
 * Shows a single-choice list for one camera-down notification setting and saves the picked option
 * through NotificationSettingsManager. onCreate reads the setting kind, the stored value and the
 * NotificationSettings object from the arguments, then builds two parallel lists: labels in
 * options and stored values in values. onCreateView binds these lists to the ListView. A tap
 * writes the matching value into the notification object, shows the progress bar and calls
 * updateNotificationSettings. The result comes back through onPushSet, which the fragment receives
 * only while it is started, between onStart and onStop.
 */
package com.dalvarix.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.NotificationSettings;
import com.dalvarix.android.ui.GestureListener;
import com.dalvarix.android.utilities.NotificationSettingsManager;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class CameraDownSettingsFragment extends CameraFragment implements NotificationSettingsManager.PushListener{

	/**
	 * Told about a successful save only on a tablet; when it is null, or on a phone, the fragment
	 * pops itself off the back stack instead.
	 */
	private DownListener listener;
	/**
	 * Static and set in createArguments. The type is also stored in the bundle, which decides the
	 * title for each instance.
	 */
	private static DownType downType;
	public enum DownType{
		CAMERA_SD_DOWN,
		CAMERA_DOWN
	}

	private ListView list;
	private OptionAdapter adapter;
	/**
	 * Display labels; the label at index i pairs with the entry at index i of values, and
	 * loadOptions is the only place that fills either list.
	 */
	private List<String> options; 
	private String kind;	
	/**
	 * Stored value from the arguments; onCreateView marks the row whose entry in values equals it,
	 * and marks nothing when no entry matches or it is null.
	 */
	private String previousSelected;
	private View root;
	private List<String> values;
	private TextView titleView;
	private NotificationSettingsManager helper;
	private NotificationSettings notification;
	private ProgressBar progressBar;
	private GestureDetector gestureDetector = null;

	private void hideProgress() {
		if (progressBar != null){
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	public interface DownListener{
		public void onSettingsSaved();
	}

	public static CameraDownSettingsFragment newInstance(DownType type, String kind, String selected, NotificationSettings notification){
		CameraDownSettingsFragment fragment = new CameraDownSettingsFragment();
		fragment.setArguments(createArguments(type, kind, selected, notification));
		return fragment;
	}

	/**
	 * Appends to both lists in step for the two known kinds and relies on them starting empty, as
	 * onCreate creates them just before this call. Any other kind leaves both lists empty, so the
	 * list shows no rows.
	 */
	private void loadOptions(){
	
		if (kind.equals("kind_camera_down_settings_by")){
			options.add(getResources().getString(R.string.PushNotification_EmailPush_MobileApp));
			options.add(getResources().getString(R.string.PushNotification_EmailOnly));
			options.add(getResources().getString(R.string.PushNotification_PushOnly_MobileApp));

			// Each value packs the email flag, then the push flag, joined by a dash; saveSelection
			// splits them apart again.
			values.add("yes-yes");
			values.add("yes-no");
			values.add("no-yes");
		}
		else if (kind.equals("kind_camera_down_settings_after")){
			options.add(getResources().getString(R.string.PushNotification_FifteenMin));
			options.add(getResources().getString(R.string.PushNotification_OneHour));
			options.add(getResources().getString(R.string.PushNotification_TwentyFourHours));
			
			// Delay values are kept as strings and passed unchanged to setAlertDelay.
			values.add("15");
			values.add("60");
			values.add("1440");
		}
	}

	public static Bundle createArguments(DownType type, String kind, String selected, NotificationSettings notification) {
		Bundle bundle = new Bundle();
		bundle.putString("kind_camera_down_settings", kind);
		bundle.putString("kind_camera_down_settings_previous_selected", selected);
		bundle.putParcelable("notification_object", notification);
		bundle.putSerializable("kind_camera_down_settings_type", type);
		downType = type;
		return bundle;
	}
	
	private void setItemListener(){
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The progress bar stays visible until onPushSet hides it, on either success or
				// failure.
				showProgress();
				saveSelection(values.get(position));
			}
		});
	}
	
	/**
	 * For example, "no-yes" splits into email "no" and push "yes". Both kinds send the whole
	 * notification object under its own type, and the object is changed in place, so a later save
	 * also carries the fields set by an earlier one.
	 */
	private void saveSelection(String selected) {
		if (kind.equals("kind_camera_down_settings_by")){
			String email = selected.split("-")[0];
			String push = selected.split("-")[1];
			notification.setAlertByEmail(email);
			notification.setAlertByPush(push);
			helper.updateNotificationSettings(notification.getNotificationType(), notification);
		}
		else if (kind.equals("kind_camera_down_settings_after")){
			notification.setAlertDelay(selected);
			helper.updateNotificationSettings(notification.getNotificationType(), notification);
		}	
	}

	private void showProgress() {
		if (progressBar != null){
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.settings_camera_down, container, false);	
		// Created here, and onStart registers this fragment on it, so onStart relies on
		// onCreateView having run first, as the fragment lifecycle ensures.
		helper = new NotificationSettingsManager(getCameraManager(), root.getContext());
		list = (ListView) root.findViewById(R.id.settings_listview);
		titleView = (TextView) root.findViewById(R.id.title_settings);
		// Only CAMERA_SD_DOWN changes the bar title; CAMERA_DOWN keeps whatever title the layout
		// defines.
		if (getArguments().getSerializable("kind_camera_down_settings_type") == DownType.CAMERA_SD_DOWN){
			TextView title = (TextView) root.findViewById(R.id.bar_title);
			title.setText(R.string.SDNotDetected);
		}

		// Any kind other than the "by" kind, including an unknown one, gets the AlertAfter title.
		if (this.kind.equals("kind_camera_down_settings_by")){
			titleView.setText(getResources().getString(R.string.AlertBy));
		}
		else{
			titleView.setText(getResources().getString(R.string.AlertAfter));
		}

		progressBar = (ProgressBar) root.findViewById(R.id.progressBarSettingsDown);

		// The adapter keeps the same options list the fragment filled, so both read the same
		// entries.
		adapter = new OptionAdapter(root.getContext(), options); 
		list.setAdapter(adapter);
		
		// Runs before setItemListener attaches the click listener, so this simulated click only
		// marks the stored choice and does not call saveSelection or show the progress bar.
		for (int i = 0; i < options.size(); i++){
			if (values.get(i).equals(previousSelected)){
				list.performItemClick(list.getAdapter().getView(i, null, null), i, list.getItemIdAtPosition(i));
				break;
			}
		}
		
		setItemListener();
		
		gestureDetector = new GestureDetector(root.getContext(), new GestureListener(getFragmentManager(), true));
		root.findViewById(R.id.settings_camera_sd_down_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning true consumes every touch on this layout after the gesture detector
				// has seen it.
				return true;
			}
		});
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here so that kind and both option lists exist before onCreateView uses them.
		kind = getArguments().getString("kind_camera_down_settings");
		previousSelected = getArguments().getString("kind_camera_down_settings_previous_selected");
		notification = getArguments().getParcelable("notification_object");
		options = new ArrayList<String>();
		values = new ArrayList<String>();
		loadOptions();
	}
	
	public void setListener(DownListener listener){
		this.listener = listener;
	}

	/**
	 * Renders each label in a reused or newly inflated row with the subtitle hidden; item ids are
	 * simply the positions.
	 */
	public class OptionAdapter extends BaseAdapter {
		Context context;
		List<String> options;
		LayoutInflater inflater;

		@SuppressWarnings("static-access")
		OptionAdapter(Context context, List<String> options) {
			this.context = context;
			this.options = options;
			inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {		
			return options.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.mode_list_view_item, parent, false);
			}
			final TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
			titleTextView.setText(options.get(position));
			final TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_textview);
			subtitleTextView.setVisibility(TextView.GONE);
			return view;
		}

	}

	@Override
	public void onPushSet(boolean success) {
		if (success) {
			hideProgress();
			if (CameraManager.isTablet() && (listener != null)){
				listener.onSettingsSaved();
			}
			else{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
		else{
			hideProgress();
			LoadingDialog dialog = new LoadingDialog(root.getContext().getString(R.string.Error), root.getContext().getString(R.string.error_saved_settings_notifications));
			dialog.show(root.getContext());				
		}
	}
	
	@Override
	public void onStart() {
		// Registered on start and cleared on stop, so save results reach this fragment only while
		// it is started.
		helper.setPushListener(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		helper.setPushListener((NotificationSettingsManager.PushListener) null);
		super.onStop();
	}
}
