/*
 * Lets the user delete a camera's recordings, either a span picked from its recording intervals or
 * all of them at once. Each time the fragment resumes it reloads the intervals from the server.
 * The start and end buttons open a picker dialog over those intervals, and it reports the chosen
 * label and index back through onRecordingSelected. A valid end pick starts a chain of server
 * calls that fills a list of one or two checkable rows, and deleting sends the range those
 * checkboxes select after a password check. The fields startIndex, endIndex, firstRecording,
 * lastRecording, endDateSelected and reloadAfterDelete carry state between these steps, so a start
 * must be picked before an end.
 */
package com.dalvarix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.dialog.TwoTextDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the picker dialog's callbacks: onRecordingSelected when an interval is chosen and
 * onResult when the dialog finishes.
 */
public class DeleteRecordingFragment extends CameraFragment implements DeleteRecordingsFragment.OnResultListener,
		DeleteRecordingsFragment.OnRecordingSelectedListener {
	private Camera camera;
	private View rootView;
	private EditText startDateEditText;
	private EditText endDateEditText;
	private ImageButton startDateButton;
	private ImageButton endDateButton;
	private ProgressBar progressBar;
	private ListView listView;
	private TextView deleteButton;
	private TextView deleteAllButton;
	/**
	 * Backed by the same intervalLabels list object, so adding to or clearing that list and then
	 * notifying refreshes the rows.
	 */
	private ArrayAdapter adapter;
	/**
	 * Set by the second server call in checkRecordingsInInterval, then read by
	 * deleteSelectedIntervals to work out the range to delete.
	 */
	public RecordingInterval firstRecording;
	/**
	 * Set by the third server call in checkRecordingsInInterval; the list's last row always
	 * describes this recording.
	 */
	public RecordingInterval lastRecording;
	private CheckBox checkBoxFirst;
	private CheckBox checkBoxSecond;
	/**
	 * Holds at most two rows: a span from the first start to the last start (only when those
	 * starts differ), then the last recording's own span.
	 */
	private ArrayList<String> intervalLabels;
	/**
	 * Comes from the "Interval" argument or from loadRecordings, and startIndex and endIndex index
	 * into it.
	 */
	private ArrayList<RecordingInterval> intervals;
	private DeleteRecordingsFragment dateDialog;
	private FragmentActivity activity;
	/**
	 * Becomes true only after a successful delete, so the reload that follows reports success or
	 * failure; onResume resets it to false.
	 */
	private boolean reloadAfterDelete;
	private Context context;
	protected Animation fadeAnimation;
	/**
	 * Becomes true only after a valid end pick and acts as the gate for deleteSelectedIntervals;
	 * any new start or end click clears it.
	 */
	private boolean endDateSelected;
	/**
	 * Index into intervals of the picked start; the span begins at that interval's start millis.
	 */
	private int startIndex;
	/**
	 * Index into intervals of the picked end; the span ends at that interval's end millis.
	 */
	private int endIndex;
	/**
	 * Static, so it is shared by every instance, and each onCreate overwrites it.
	 */
	private static DateRecord dateRecord;


	/**
	 * Runs three server calls in a chain, each one started only from the previous call's response:
	 * first whether any recordings exist in the range, then the first recording, then the last.
	 * The range runs from intervals[startIndex] start millis to intervals[endIndex] end millis;
	 * for example, indices 2 and 5 cover interval 2's start through interval 5's end.
	 */
	private void checkRecordingsInInterval() {
		// The user params are copied into a new map, so adding camera and date keys leaves the
		// manager's map unchanged.
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
		params.put("start_date", String.valueOf(intervals.get(startIndex).getStartMillis()));
		params.put("end_date", String.valueOf(intervals.get(endIndex).getEndMillis()));

		// Indeterminate and cancelable; every response branch of the chain below dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(rootView.getContext(), null,
				getString(R.string.Loading_Loading), true, true);
		progressDialog.show();
		// Old rows are cleared before the request so a previous span's labels are not shown again
		// when the list is refreshed.
		intervalLabels.clear();

		new ServerCallTask(rootView.getContext(), "api/motrec/", "hasRecordingsInInterval", params, null)
				.setResponseListener(new ServerCallTask.ResponseListener() {
					@Override
					public void onResponse(Response response,
										   ResponseStatus responseStatus) {
						// Only "yes" or "no" is accepted; any other value is reported as an error.
						String result = responseStatus.asElement().getChildValue("hasRecordings");

						if (!result.equals("yes") && !result.equals("no")) {
							new LoadingDialog(getString(R.string.delete_recording),
									getString(R.string.error_message_forgot_password), true).show(rootView.getContext());
							progressDialog.dismiss();

						} else {
							if (result.equals("yes")) {
								// The same range is sent again, this time to fetch the earliest
								// recording inside it.
								HashMap<String, String> params = new HashMap<String, String>(
										getCameraManager().getUserParams());
								params.put("camera_id", camera.getId());
								params.put("start_date", String.valueOf(intervals.get(startIndex).getStartMillis()));
								params.put("end_date", String.valueOf(intervals.get(endIndex).getEndMillis()));

								new ServerCallTask(rootView.getContext(), "api/motrec/", "getFirstRecordingFromInterval",
										params, null).setResponseListener(new ServerCallTask.ResponseListener() {
									@Override
									public void onResponse(Response response, ResponseStatus responseStatus) {

										TreeNode firstRecordingItem = responseStatus.asElement()
												.findChild("RecordingItem");
										if (firstRecordingItem != null) {
											firstRecording = new RecordingInterval(firstRecordingItem,
													firstRecordingItem.getChildValue("StartDate"),
													firstRecordingItem.getChildValue("EndDate"),
													firstRecordingItem.getChildValue("ContentType"),
													firstRecordingItem.getChildValue("ServerId"), getCameraManager());

											// The last recording is requested only once the first
											// one is known, because both are needed to build the
											// labels.
											HashMap<String, String> params = new HashMap<String, String>(
													getCameraManager().getUserParams());
											params.put("camera_id", camera.getId());
											params.put("start_date",
													String.valueOf(intervals.get(startIndex).getStartMillis()));
											params.put("end_date", String.valueOf(intervals.get(endIndex).getEndMillis()));
											new ServerCallTask(rootView.getContext(), "api/motrec/",
													"getLastRecordingFromInterval", params, null)
													.setResponseListener(new ServerCallTask.ResponseListener() {
														@Override
														public void onResponse(Response response,
																			   ResponseStatus responseStatus) {
															TreeNode lastRecordingItem = responseStatus.asElement()
																	.findChild("RecordingItem");

															if (lastRecordingItem != null) {
																lastRecording = new RecordingInterval(
																		lastRecordingItem,
																		lastRecordingItem.getChildValue("StartDate"),
																		lastRecordingItem.getChildValue("EndDate"),
																		lastRecordingItem.getChildValue("ContentType"),
																		lastRecordingItem.getChildValue("ServerId"), getCameraManager());

																// Equal start millis mean the first and last
																// recordings are the same, so only one row is added.
																// For example, starts of 1000 and 5000 give two
																// rows, while starts of 1000 and 1000 give one.
																if ((firstRecording.getStartMillis()) != (lastRecording.getStartMillis())) {
																	intervalLabels.add(firstRecording.getSeekTimeString() + " -- " +
																		firstRecording.getStartTime() + " - " +
																		lastRecording.getStartTime());
																}

																intervalLabels.add(lastRecording.getSeekTimeString() + " -- " +
																	lastRecording.getStartTime() + " - " +
																	lastRecording.getEndTime());

																// The adapter is reattached after notifying, and the
																// list then fades in.
																adapter.notifyDataSetChanged();
																listView.setAdapter(adapter);
																showListWithAnimation();
																progressDialog.dismiss();
															} else {
																// Without a last recording no rows are valid, so the
																// labels are dropped.
																intervalLabels.clear();
																new LoadingDialog(getString(R.string.delete_recording),
																		getString(R.string.error_message_forgot_password)
																		, true)
																		.show(rootView.getContext());
																progressDialog.dismiss();
															}
														}
													}).execute();

										} else {
											new LoadingDialog(getString(R.string.delete_recording),
													getString(R.string.error_message_forgot_password), true)
													.show(rootView.getContext());

											progressDialog.dismiss();
										}
									}
								}).execute();

							} else  {
								// The "no" answer is told apart from a bad answer by its own
								// message about there being no recordings in the range.
								new LoadingDialog(getString(R.string.delete_recording),
										getString(R.string.deleting_not_intervals_beteween), true). show(rootView.getContext());
								progressDialog.dismiss();
							}
						}
					}
				}).execute();
	}


	/**
	 * Reads the checkboxes of list rows 0 and 1, which checkRecordingsInInterval filled, and turns
	 * them into a delete range. Nothing happens until an end date has been picked.
	 */
	private void deleteSelectedIntervals() {
		if (endDateSelected) {
			checkBoxFirst = (CheckBox) listView.getChildAt(0).findViewById(R.id.recordings_checkbox);
			checkBoxSecond = null;
			// A second row exists only when the first and last recordings differ.
			if (listView.getCount() > 1) {
				checkBoxSecond = (CheckBox) listView.getChildAt(1).findViewById(R.id.recordings_checkbox);
			}

			// At least one row must be checked; otherwise a dialog asks the user to select one.
			if (checkBoxFirst.isChecked() || (checkBoxSecond != null && checkBoxSecond.isChecked())) {

				final EditTextDialog dialog = new EditTextDialog(context,
						context.getResources().getString(R.string.Enter_Password),
						context.getResources().getString(R.string.deleting_retype_password_title),
						context.getResources().getString(R.string.LoginViewController_PasswordPlaceholer),
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
						getCameraManager().getRobotoRegular(), context.getResources().getString(R.string.OK),
						getString(R.string.deleting_retype_password_incorrent), CameraManager.isTablet());
				dialog.setListener(new EditTextDialog.EditTextListener() {
					@Override
					public void onCancel() {
						dialog.dismiss();
					}

					@Override
					public void onConfirm(String password) {
						// The typed password is compared with the "currentPassword" preference,
						// which defaults to empty. On a mismatch the dialog stays open and shows
						// its error.
						String savedPassword = getCameraManager().getPreferences().getString("currentPassword", "");

						if (savedPassword.equals(password)) {

							if (progressBar != null) {
								progressBar.setVisibility(View.VISIBLE);
							}
							String startDate = "";
							String endDate = "";

							// The range chosen for each case, with a first start of 1000, a last
							// start of 5000 and a last end of 6000: a single checked row gives
							// 5000..6000, both rows give 1000..6000, the first row only gives
							// 1000..5000, and the second row only gives 5000..6000. A single row
							// always describes the last recording.
							if (checkBoxFirst.isChecked() && checkBoxSecond == null) {
								startDate = String.valueOf(lastRecording.getStartMillis());
								endDate = String.valueOf(lastRecording.getEndMillis());

							} else if (checkBoxFirst.isChecked() && checkBoxSecond.isChecked()) {

								startDate = String.valueOf(firstRecording.getStartMillis());
								endDate = String.valueOf(lastRecording.getEndMillis());

							} else if (checkBoxFirst.isChecked() && !checkBoxSecond.isChecked()) {

								startDate = String.valueOf(firstRecording.getStartMillis());
								endDate = String.valueOf(lastRecording.getStartMillis());

							} else if (!checkBoxFirst.isChecked() && checkBoxSecond.isChecked()) {

								startDate = String.valueOf(lastRecording.getStartMillis());
								endDate = String.valueOf(lastRecording.getEndMillis());
							}

							HashMap<String, String> params = new HashMap<String, String>(
									getCameraManager().getUserParams());
							params.put("camera_id", camera.getId());
							params.put("start_date", startDate);
							params.put("end_date", endDate);
							// The request carries the password taken from the stored credentials,
							// not the text typed into the dialog.
							params.put("password", getCameraManager().getCredentials().get("password"));

							new ServerCallTask(rootView.getContext(), "api/motrec/",
									"deleteRecordingsFromInterval", params, "")
									.setResponseListener(new ServerCallTask.ResponseListener() {
										@Override
										public void onResponse(Response response,
															   ResponseStatus responseStatus) {
											// On success the flag is set before the reload, so
											// onDeleteSuccess runs only once loadRecordings has
											// parsed the new intervals.
											if (responseStatus.isOk()) {
												reloadAfterDelete = true;
												loadRecordings();

											} else {
												showDeleteError();

											}
										}
									}).setErrorHandler(new ServerCallTask.ErrorHandler() {
								@Override
								public boolean handle(ResponseStatus responseStatus) {
									// Transport failures show the same error as a rejected delete
									// and hide the progress bar.
									showDeleteError();
									return true;
								}
							}).execute();
							// The password dialog closes as soon as the request starts, without
							// waiting for its response.
							dialog.dismiss();

						} else {
							dialog.showError();
						}
					}
				});

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				makeFullScreen(dialog);

			} else {
				String title = getString(R.string.delete_recording);
				String message = getString(R.string.deleted_recording_should_selected);
				new LoadingDialog(title, message, true).show(rootView.getContext());
			}

		} else {
			Toast.makeText(rootView.getContext(), getResources().getString(R.string.select_interval_delete_recording_interval),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The camera, intervals and date go into the fragment's arguments, which onCreate reads back.
	 */
	public static DeleteRecordingFragment newInstance(Camera camera, ArrayList<RecordingInterval> recordingIntervals,
													  DateRecord recordToDelete) {
		DeleteRecordingFragment fragment = new DeleteRecordingFragment();

		fragment.setArguments(createArguments(camera, recordingIntervals, recordToDelete));
		return fragment;
	}

	/**
	 * Clears both date fields and endDateSelected, so the user must pick a new start and end
	 * before deleting again.
	 */
	private void onDeleteSuccess() {
		hideListWithAnimation();
		endDateSelected = false;

		startDateEditText.setText("");
		endDateEditText.setText("");

		new LoadingDialog(getString(R.string.delete_recording),
				getString(R.string.deleted_recording), true).show(rootView.getContext());

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showDeleteError() {
		new LoadingDialog(getString(R.string.delete_recording),
				getString(R.string.error_message_forgot_password), true).show(rootView.getContext());

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the current intervals and fetches the camera's intervals again. The response is
	 * parsed with the account time zone, and any exception while parsing is treated as a failure.
	 * Every path hides the progress bar, and reloadAfterDelete decides whether a delete outcome is
	 * reported.
	 */
	private void loadRecordings() {
		if (intervals != null) {
			intervals.clear();
		}
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
		params.put("mobile", "yes");
		new ServerCallTask(activity, "api/motrec/", "getRecordingsNew", params, "", 120000)
				.setResponseListener(new ServerCallTask.ResponseListener() {
					@Override
					public void onResponse(Response response,
										   ResponseStatus responseStatus) {

						try {
							// The field is pointed at a new list, so the next picker that opens
							// receives the reloaded intervals.
							intervals = RecordingInterval.buildIntervals(
									responseStatus.asElement().findChild("Recordings"), getCameraManager().getAccountInfo(
							).getTimeZone(), false, getCameraManager());

							if (reloadAfterDelete) {
								onDeleteSuccess();
							}
							progressBar.setVisibility(View.GONE);
						} catch (Exception e) {
							if (reloadAfterDelete) {
								showDeleteError();
							}
							progressBar.setVisibility(View.GONE);
						}
					}
				}).setErrorHandler(new ServerCallTask.ErrorHandler() {
			@Override
			public boolean handle(ResponseStatus responseStatus) {
				if (reloadAfterDelete) {
					showDeleteError();
				}
				progressBar.setVisibility(View.GONE);
				return true;
			}
		}).execute();
	}

	/**
	 * First step of deleting everything: a yes/no dialog whose OK button leads on to the password
	 * dialog in confirmDeleteAllRecordings.
	 */
	private void confirmDeleteAll() {
		final TwoTextDialog dialog = new TwoTextDialog(context,
				context.getResources().getString(R.string.delete_recordings),
				context.getResources().getString(R.string.are_you_sure_delete_all_recordings_camera),
				"",
				context.getResources().getString(R.string.OK)
		);
		dialog.setListener(new TwoTextDialog.TwoButtonListener() {
			@Override
			public void onOk() {
				dialog.dismiss();
				confirmDeleteAllRecordings();
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		makeFullScreen(dialog);
	}

	/**
	 * Uses the keys "Camera", "Interval" and "Record". A null list or date leaves its key out, and
	 * onCreate then stores null.
	 */
	public static Bundle createArguments(Camera camera, ArrayList<RecordingInterval> recordingIntervals,
										 DateRecord recordingDate) {
		Bundle args = new Bundle();
		args.putParcelable("Camera", camera);

		if (recordingIntervals != null) {
			args.putParcelableArrayList("Interval", recordingIntervals);
		}

		if (recordingDate != null) {
			args.putParcelable("Record", recordingDate);
		}

		return args;
	}

	/**
	 * Shows the progress bar, which onResult hides again. The source tag, "start_date" or
	 * "end_date", is passed to the picker and comes back in onRecordingSelected.
	 */
	private void showDatePicker(String source) {
		progressBar.setVisibility(View.VISIBLE);
		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
		// The previous picker's listeners are detached so that its callbacks no longer reach this
		// fragment.
		if (dateDialog != null) {
			dateDialog.setRecordingListener(null);
		}
		if (dateDialog != null) {
			dateDialog.setResultListener(null);
		}

		dateDialog = DeleteRecordingsFragment.newInstance(intervals, source);
		dateDialog.setRecordingListener(this);
		dateDialog.setResultListener(this);
		dateDialog.show(fm, "fragment_edit_date");
	}

	/**
	 * Fades the list out over 300 ms. Clearing the rows waits until the animation ends, so they
	 * stay visible while they fade.
	 */
	public void hideListWithAnimation() {
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(300);
		fadeAnimation.setStartOffset(0);

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listView.setVisibility(View.GONE);
				intervalLabels.clear();
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
			}
		});

		listView.startAnimation(fadeAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.delete_recordings, container, false);
		context = rootView.getContext();

		listView = ((ListView) rootView.findViewById(R.id.list_view_delete_recordings_general));
		listView.setSaveEnabled(false);

		if (!CameraManager.isTablet()) {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});
		} else {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setVisibility(View.GONE);
		}

		startDateButton = (ImageButton) rootView.findViewById(R.id.select_start_date_button);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDateSelected = false;
				showDatePicker("start_date");
			}
		});

		endDateButton = (ImageButton) rootView.findViewById(R.id.select_end_date_button);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An end can be picked only after a start, which is checked by the start field's
				// text being empty.
				if (startDateEditText.getText().toString().equals("")) {
					new LoadingDialog(getString(R.string.delete_recording),
							getString(R.string.select_first_start_date)).show(activity);
				} else {
					// endDateSelected stays false until the new end pick is accepted, so delete is
					// blocked meanwhile.
					endDateSelected = false;
					showDatePicker("end_date");
				}
			}
		});

		startDateEditText = (EditText) rootView.findViewById(R.id.selectStartDateEditText);
		startDateEditText.setTextAppearance(rootView.getContext(), R.style.row_title_style_remove_recordings);
		startDateEditText.setTypeface(Typeface.createFromAsset(rootView.getResources().getAssets(),
				"fonts/asap-regular-webfont.ttf"));
		startDateEditText.setLines(1);
		startDateEditText.setSingleLine(true);

		endDateEditText = (EditText) rootView.findViewById(R.id.selectSEndDateEditText);
		endDateEditText.setTextAppearance(rootView.getContext(), R.style.row_title_style_remove_recordings);
		endDateEditText.setTypeface(Typeface.createFromAsset(rootView.getResources().getAssets(),
				"fonts/asap-regular-webfont.ttf"));
		endDateEditText.setLines(1);
		endDateEditText.setSingleLine(true);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarDeleteRecordings);

		// Adapter
		adapter = new ArrayAdapter<String>(rootView.getContext(), R.layout.remove_recordings_item, intervalLabels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Recycled row views are reused, and only missing ones are inflated.
				if (view == null) {
					view = android.view.LayoutInflater.from(rootView.getContext()).inflate(
							R.layout.remove_recordings_item, null);
				}

				String topText = (String) intervalLabels.get(position);
				TextView tv = (TextView) view.findViewById(R.id.date_textview);
				tv.setTextAppearance(rootView.getContext(), R.style.row_title_style_remove_recordings);
				tv.setTypeface(Typeface.createFromAsset(rootView.getResources().getAssets(),
						"fonts/asap-regular-webfont.ttf"));
				tv.setLines(1);
				tv.setSingleLine(true);

				if (topText != null) {
					tv.setText(topText);
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setAdapter(this.adapter);
		listView.setSaveEnabled(false);

		deleteAllButton = (TextView) rootView.findViewById(R.id.buttonDeleteAllRecordings);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteAll();
			}
		});

		deleteButton = (TextView) rootView.findViewById(R.id.buttonDeleteRecordins);
		endDateSelected = false;
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectedIntervals();
			}
		});

		return rootView;
	}

	/**
	 * Used on tablets: it replaces the back-press handling so that back shows the IntervalFragment
	 * for this camera and date in the parent's right pane. The listener removes itself first, so
	 * it acts once, and it returns true to mark the press as consumed.
	 */
	public void showIntervalFragment() {

		((FragmentTabsActivity) activity).setBackPressListener(null);
		((FragmentTabsActivity) activity).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
			@Override
			public boolean consumeBackPress() {
				((FragmentTabsActivity) activity).setBackPressListener(null);
				IntervalFragment intervalFragment = IntervalFragment.newInstance(camera, dateRecord);

				// The right pane is switched only when this fragment is nested in a parent
				// fragment.
				if (getParentFragment() != null) {
					((CalendarTabletFragment) getParentFragment()).showFragmentInRightPane(intervalFragment, "IntervalFragment");
				}
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The camera argument is rebuilt from its parcelable TreeNode form.
		camera = new Camera((TreeNode) getArguments().getParcelable("Camera"));

		if ((ArrayList<RecordingInterval>) getArguments().<RecordingInterval>getParcelableArrayList("Interval") != null) {
			this.intervals = (getArguments().getParcelableArrayList("Interval"));
		} else {
			intervals = null;
		}

		// When no "Record" argument was passed, the shared static field is set to null.
		if ((TreeNode) getArguments().getParcelable("Record") != null) {
			dateRecord = new DateRecord((TreeNode) getArguments().getParcelable("Record"));
		} else {
			dateRecord = null;
		}

		intervalLabels = new ArrayList<String>();
		endDateSelected = false;

		// On tablets the back-press handler is installed as soon as the fragment is created.
		if (CameraManager.isTablet()) {
			showIntervalFragment();
		}
	}

	@Override
	public void onRecordingSelected(String recordingLabel, int index, String source) {
		if (CameraManager.isTablet()) {
			((FragmentTabsActivity) activity).setBackPressListener(null);
			showIntervalFragment();
		}

		// A new start pick resets the end and hides the list, because its rows belonged to the old
		// range.
		if ("start_date".equals(source)) {
			String[] labels = recordingLabel.split("--");

			startDateEditText.setText(labels[0] + " -- " + labels[1].split("-")[0]);
			startIndex = index;
			endDateEditText.setText("");
			endDateSelected = false;

			hideListWithAnimation();

		} else if ("end_date".equals(source)) {
			endIndex = index;

			// An end before the start is rejected, while an equal index is allowed and gives a
			// single-interval range.
			if (endIndex < startIndex) {
				new LoadingDialog(getString(R.string.delete_recording),
						getString(R.string.select_other_valid_date)).show(activity);
			} else {
				String[] labels = recordingLabel.split("--");

				endDateEditText.setText(labels[0] + " -- " + labels[1].split("-")[1]);
				endDateSelected = true;
				checkRecordingsInInterval();
			}
		}
	}

	@Override
	public void onResult(boolean success) {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Asks for the password and, if it matches the stored one, deletes all of this camera's
	 * recordings. On success the whole back stack is dropped and the recording cameras list is
	 * shown in its place.
	 */
	public void confirmDeleteAllRecordings() {
		final EditTextDialog dialog = new EditTextDialog(context,
				context.getResources().getString(R.string.Enter_Password),
				context.getResources().getString(R.string.deleting_retype_password_title),
				context.getResources().getString(R.string.LoginViewController_PasswordPlaceholer),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, getCameraManager().getRobotoRegular(),
				context.getResources().getString(R.string.OK), getString(R.string.deleting_retype_password_incorrent),
				CameraManager.isTablet());
		dialog.setListener(new EditTextDialog.EditTextListener() {
			@Override
			public void onCancel() {
				dialog.dismiss();
			}

			@Override
			public void onConfirm(String password) {
				String savedPassword = getCameraManager().getPreferences().getString("currentPassword", "");

				if (savedPassword.equals(password)) {
					HashMap<String, String> params = new HashMap<String, String>(
							getCameraManager().getUserParams());
					params.put("camera_id", camera.getId());
					params.put("password", getCameraManager().getCredentials().get("password"));

					new ServerCallTask(rootView.getContext(), "api/motrec/", "deleteRecordings",
							params, getString(R.string.deleting_in_progress))
							.setResponseListener(new ServerCallTask.ResponseListener() {
								@Override
								public void onResponse(Response response,
													   ResponseStatus responseStatus) {
									if (responseStatus.isOk()) {
										Toast.makeText(rootView.getContext(), R.string.deleted_recordings,
												Toast.LENGTH_SHORT).show();
										((FragmentTabsActivity) getActivity()).clearBackStack();
										// The flag value 1 is
										// FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null
										// name this pops every entry on the back stack.
										getActivity().getSupportFragmentManager().popBackStack(null, 1);
										FragmentTabsActivity.currentTab = CameraListType.RECORDING_CAMERAS;
										((FragmentTabsActivity) getActivity()).addFragment(
												((FragmentTabsActivity) getActivity()).createListFragment(
														CameraListType.RECORDING_CAMERAS), false);
									} else {
										new LoadingDialog(getString(R.string.delete_recording),
												getString(R.string.error_message_forgot_password), true)
												.show(rootView.getContext());
									}
								}
							}).execute();
					dialog.dismiss();

				} else {
					dialog.showError();
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		makeFullScreen(dialog);
	}

	/**
	 * Fades the list in over 600 ms. The list is made visible before the animation starts so that
	 * the fade can be drawn.
	 */
	public void showListWithAnimation() {
		fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(600);
		fadeAnimation.setStartOffset(0);
		listView.setVisibility(View.VISIBLE);

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listView.setVisibility(View.VISIBLE);
			}
		});

		listView.startAnimation(fadeAnimation);
	}

	@Override
	public void onStart() {
		super.onStart();
		com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context) getActivity());
		// Reports a screen view to analytics under this fragment's name.
		tracker.set("&cd", "DeleteRecordingFragment");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting the flag first keeps this reload from being reported as the result of a
		// delete.
		reloadAfterDelete = false;
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(rootView.getContext(), rootView.getResources().getString(R.string.loading_loading),
				Toast.LENGTH_LONG).show();
		loadRecordings();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches the picker's listeners and the back-press handler, so a paused fragment
		// receives no callbacks.
		if (dateDialog != null) {
			dateDialog.setRecordingListener(null);
		}
		if (dateDialog != null) {
			dateDialog.setResultListener(null);
		}
		((FragmentTabsActivity) activity).setBackPressListener(null);
	}
}
