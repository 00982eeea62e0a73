package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.settings.SettingsCamerasFragment2.GroupRow;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.mobeta.android.dslv.DragSortListView;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the dialog for sorting cameras and group.
 */
public class SortCamerasDialog extends Dialog {

	/** The list view. */
	private DragSortListView listView;

	/** The listener. */
	private DoneListener listener;

	/** The context. */
	private Context context;

	/** The adapter. */
	private CameraNameAdapter adapter;

	/** The names. */
	private ArrayList<String> names;

	/** The camera ids. */
	private ArrayList<String> cameraIds;

	/** The sort indexes. */
	private ArrayList<Integer> sortIndexes;

	/** The params. */
	private HashMap<String, String> params;

	/** The progress bar. */
	private ProgressBar progressBar;
	
	/** The last position. */
	public int lastPosition = 0;

	/** The drop listener for draged item. */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The same move is applied to the displayed names and to cameraIds, so index i in both
			// still refers to the same camera.
			if (from != to) {

				DragSortListView list = listView;

				// Example: names [A,B,C], drop(0,2): remove A gives [B,C], then insert at 2 gives
				// [B,C,A].
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				list.moveCheckState(from, to);

				String idTemo = cameraIds.get(from);
				// remove(Object) drops the first equal id. That is the one at from only while ids
				// are unique.
				cameraIds.remove(idTemo);
				cameraIds.add(to, idTemo);
			}
		}
	};

	/**
	 * Instantiates a new sort cameras dialog.
	 * 
	 * @param context
	 *            the super context
	 * @param items
	 *            the list items
	 * @param params
	 *            the user params.
	 */
	public SortCamerasDialog(Context context,
			ArrayList<GroupRow> items, HashMap<String, String> params) {
		super(context);
		this.context = context;
		this.params = params;
		
		// Asks for the soft keyboard to be shown when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Must come before setContentView, or the window rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_group_fragment);
		progressBar = (ProgressBar) findViewById(R.id.progressBarSettingsGroup);
		names = new ArrayList<String>();
		sortIndexes = new ArrayList<Integer>();
		cameraIds = new ArrayList<String>();
		// Only rows with type 1 are listed. cameraIds keeps the same order as names.
		for (GroupRow groupRow : items) {
			if (groupRow.type == 1) {
				names.add(groupRow.name);
				sortIndexes.add(groupRow.sortIndex);
				cameraIds.add(groupRow.id);
			}
		}

		adapter = new CameraNameAdapter(
				this.context, R.layout.add_cameras_to_group_row,
				R.id.date_textview, names);

		this.listView = ((DragSortListView) findViewById(R.id.list_drag_drop));
		this.listView.setDropListener(dropListener);
		this.listView.setAdapter(adapter);

		findViewById(R.id.buttonAddCamera).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (cameraIds.isEmpty()) {
							return;
						}
						progressBar.setVisibility(View.VISIBLE);
						// There must be at least one listed row, or get(0) throws.
						String id = cameraIds.get(0);

						// comma separated ids in the new order
						if (cameraIds.size() > 1) {
							for (int i = 1; i < cameraIds.size(); i++) {
								id += "," + cameraIds.get(i);
							}
						}

						// A copy is made, so the caller's params map is not changed by the added
						// key.
						HashMap<String, String> myParams = new HashMap<String, String>(
								params);
						myParams.put("camera_group_ids", id);

						ServerCallTask task = new ServerCallTask(
								context,
								"api/camera/",
								"updateCameraGroupSortIndex",
								myParams, "");

						task.setResponseListener(
										new ServerCallTask.ResponseListener() {

											@Override
											public void onResponse(
													Response response,
													final ResponseStatus mStatus) {
												if (mStatus.isOk()) {
													if (progressBar != null) {
														progressBar.setVisibility(View.GONE);
													}
													if (listener != null) {
														// On success, onDone and dismiss run 600 ms later.
														// With no listener set, the dialog stays open after
														// a successful save.
														new Handler()
																.postDelayed(
																		new Runnable() {

																			@Override
																			public void run() {
																				listener.onDone();
																				dismiss();
																			}
																		}, 600);
													}

												} else {
													// On a non-OK status, the listener is told right
													// away and the dialog closes.
													if (progressBar != null) {
														progressBar.setVisibility(View.GONE);
													}

													if (listener != null) {
														listener.onDone();
													}
													dismiss();
												}
											}
										})
								.setErrorHandler(new ServerCallTask.ErrorHandler() {

									@Override
									public boolean handle(ResponseStatus status) {
										// The progress bar is hidden and the error shown; the
										// dialog stays open.
										if (progressBar != null) {
											progressBar.setVisibility(View.GONE);
										}
										new LoadingDialog(context.getString(R.string.update_group),
												context.getString(R.string.update_group_message_not_ok)).show(context);

										return true;
									}
								}).execute();
					}
				});
	}

	/**
	 * The Class NameRowHolder.
	 */
	public static class NameRowHolder {

		/** The arrow. */
		public ImageView arrow;

		/** The name. */
		public TextView name;

		/** The check box. */
		public CheckBox checkBox;
	}

	/**
	 * The Class CameraNameAdapter.
	 */
	public class CameraNameAdapter extends ArrayAdapter<String> {

		/**
		 * Instantiates a new camera name adapter.
		 * 
		 * @param context
		 *            the context
		 * @param layoutResourceId
		 *            the layout resource id
		 * @param textViewResourceId
		 *            the text view resource id
		 * @param objects
		 *            the objects
		 */
		public CameraNameAdapter(Context context, int layoutResourceId,
				int textViewResourceId, ArrayList<String> objects) {

			super(context, layoutResourceId, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View result = convertView;

			NameRowHolder holder = null;

			// The holder is created only for a newly inflated row; a recycled row reuses its
			// tagged holder.
			if (result == null) {
				LayoutInflater inflater = LayoutInflater.from(context);

				result = inflater.inflate(R.layout.add_cameras_to_group_row,
						parent, false);

				holder = new NameRowHolder();
				holder.arrow = (ImageView) result
						.findViewById(R.id.arrow_item);
				holder.name = (TextView) result
						.findViewById(R.id.date_textview);
				holder.checkBox = (CheckBox) result
						.findViewById(R.id.checkbox_camera);
				result.setTag(holder);

			} else {
				holder = (NameRowHolder) result.getTag();
			}

			// Style and typeface are applied again on every bind, including for recycled rows.
			holder.name.setTextAppearance(result.getContext(), R.style.row_title_style);
			Typeface myTypeface = Typeface.createFromAsset(result.getResources().getAssets(), "fonts/asap-regular-webfont.ttf");
			holder.name.setTypeface(myTypeface);
			
			holder.name.setText(getItem(position));
			
			holder.name.setLines(1);
			holder.name.setEllipsize(TextUtils.TruncateAt.END);
			holder.name.setSingleLine(true);

			// This uses the same row layout as the group dialog. Here the arrow is shown with the
			// top_bar_menu image and the checkbox is hidden.
			holder.arrow.setBackgroundDrawable(result.getResources()
					.getDrawable(R.drawable.top_bar_menu));
			
			holder.arrow.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.GONE);
			
			return result;
		}
	}

	/**
	 * Sets the done listener.
	 * 
	 * @param listener
	 *            the listener
	 * @return the sort cameras dialog
	 */
	public SortCamerasDialog setDoneListener(DoneListener listener) {
		// Returns this so the call can be chained after the constructor.
		this.listener = listener;
		return this;
	}

	/**
	 * The listener interface for receiving done events. The class that is
	 * interested in processing a done event implements this interface, and the
	 * object created with that class is registered with a component using the
	 * component's SortCamerasDialog.setDoneListener method. When
	 * the done event occurs, that object's appropriate method is invoked.
	 * 
	 */
	public interface DoneListener {

		/**
		 * On done.
		 */
		public void onDone();
	}
}
