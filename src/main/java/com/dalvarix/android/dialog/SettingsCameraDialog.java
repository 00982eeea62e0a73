/*
 * Shows a dialog with no title bar that lists two settings entries, general camera settings and
 * the wireless settings wizard, and reports which one is tapped to a registered listener as a
 * string key before dismissing itself. onCreate creates the backing row list and captures the host
 * activity. onCreateView fills that list, binds it to the list view through the adapter and wires
 * the click handler, which uses the listener supplied by setListener. Each time the dialog is
 * shown, onStart sends an analytics screen view, and onResume asks the host tab activity to
 * rebuild its menu items.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;

public class SettingsCameraDialog extends DialogFragment {

	/**
	 * Inflates a fresh row view on every getView call and picks the text and icon only from the
	 * position, so the SettingsRow type and value fields never change what is drawn; only
	 * positions 0 and 1 get content.
	 */
	protected class SettingsRowAdapter extends ArrayAdapter<SettingsRow> {

		private final Context context;
		private final ArrayList<SettingsRow> rows;

		public SettingsRowAdapter(Context context, ArrayList<SettingsRow> rows) {
			super(context, R.layout.settings_main_row, rows);
			this.context = context;
			this.rows = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Used to populate the views for the rows of the List view
			LayoutInflater inflater = LayoutInflater.from(context);
			View rowView = inflater.inflate(R.layout.settings_main_row, parent,
					false);
			TextView title = (TextView) rowView
					.findViewById(R.id.title_main_settings);
			ImageView image = (ImageView) rowView
					.findViewById(R.id.image_main_setting);
			// Any position other than 0 or 1 falls through and returns the inflated row with its
			// layout defaults.
			switch (position) {
			case 0:
				title.setText(R.string.general_camera_settings);
				image.setImageResource(R.drawable.settings_general);
				break;
			case 1:
				title.setText(R.string.wireless_settings_wizard);
				image.setImageResource(R.drawable.wifi_icon);
				break;
			}

			return rowView;
		}

	}

	/**
	 * The list built in onCreateView holds types 0 and 1, each with value 1; the adapter only
	 * relies on the list's size.
	 */
	private class SettingsRow {

		public int type;
		public int value;

		public SettingsRow(int type, int value) {
			this.type = type;
			this.value = value;
		}

	}

	private FragmentActivity activity;

	private SettingsRowAdapter adapter;

	private ListView listView;

	private OnSettingsSelectedListener listener;

	private ArrayList<SettingsRow> settingsRows;

	private View view;

	public static SettingsCameraDialog newInstance() {

		SettingsCameraDialog dialog = new SettingsCameraDialog();
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.settings_camera_dialog, container,
				false);

		// request a window without the title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		listView = (ListView) view
				.findViewById(R.id.list_view_settings_cameras);

		// Clearing first keeps exactly two rows when the view is recreated on the same instance.
		// settingsRows is created once in onCreate, which the fragment lifecycle runs before
		// onCreateView, so the list is never null here.
		settingsRows.clear();
		settingsRows.add(new SettingsRow(0, 1));
		settingsRows.add(new SettingsRow(1, 1));
		adapter = new SettingsRowAdapter(view.getContext(), settingsRows);

		listView.setAdapter(adapter);

		listView.setClickable(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View rowView,
					int position, long id) {

				// Set the view selected
				rowView.setSelected(true);
				RelativeLayout layout = (RelativeLayout) rowView
						.findViewById(R.id.relative_layout_setting_row);
				if (layout != null)
					layout.setSelected(true);

				// Position 0 reports "cameras_settings" and 1 reports "wireless_settings".
				// listener is only assigned through setListener, so a click before that only
				// dismisses the dialog.
				switch (position) {
				case 0:
					if (listener != null)
						listener.onSettingSelected("cameras_settings");
					// Dismiss Dialog
					dismiss();
					break;
				case 1:
					if (listener != null)
						listener.onSettingSelected("wireless_settings");
					// Dismiss Dialog
					dismiss();
					break;
				}
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = getActivity();
		settingsRows = new ArrayList<SettingsRow>(2);
	}

	public void setListener(OnSettingsSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sets the analytics screen-name parameter and sends an app-view hit, so every showing of
		// the dialog is counted once.
		com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker
				.getInstance((Context) getActivity());
		tracker.set("&cd", "DeleteRecordingDialog");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Relies on the activity captured in onCreate being a FragmentTabsActivity; any other host
	 * makes this cast throw ClassCastException.
	 */
	@Override
	public void onResume() {		
		super.onResume();
		
		((FragmentTabsActivity)activity).buildMenuItems(null);
	}

	public interface OnSettingsSelectedListener {
		public void onSettingSelected(String type);
	}

}
