package com.dalvarix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraGroup;
import com.dalvarix.android.model.ListItem;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that names a new camera group or edits an existing one. It also picks member cameras and
 * reports the result through SaveListener.
 */
public class AddGroupDialog extends Dialog {

	public interface SaveListener {

		/**
		 * Called when Save button is clicked.
		 * 
		 * @param items
		 *            the camera items
		 * @param editMode
		 *            whether an existing group is edited
		 * @param groupId
		 *            the group id, empty for a new group
		 * @param name
		 *            the group name
		 * @param position
		 *            the group position
		 */
		public void onSave(ArrayList<CameraItem> items, boolean editMode,
				String groupId, String name, int position);
	}

	/** The save listener. */
	private SaveListener listener;

	/** The group. */
	private final CameraGroup group;

	/** The edit mode. */
	private final boolean editMode;

	/** The name input. */
	private EditText nameInput;

	/** The empty message. */
	private TextView emptyMessage;
	
	/** The items. */
	private ArrayList<CameraItem> items;
	
	/** The list view. */
	private ListView listView;

	/**
	 * Instantiates a new adds the group dialog.
	 * 
	 * @param superContext
	 *            the super context
	 * @param group
	 *            the group
	 * @param editMode
	 *            the edit mode
	 * @param items
	 *            the items
	 */
	public AddGroupDialog(final Context superContext,
			final CameraGroup group, boolean editMode, List<ListItem> items) {
		super(superContext);
		setCanceledOnTouchOutside(true);
		this.group = group;
		this.editMode = editMode;

		// Must come before setContentView, or the window rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_group_dialog);

		if (editMode) {
			TextView textView = ((TextView) findViewById(R.id.bar_title));
			textView.setText(R.string.update_group_title);
		} else {
			TextView textView = ((TextView) findViewById(R.id.bar_title));
			textView.setText(R.string.CameraGroupsSettings_AddGroup);
		}

		nameInput = (EditText) findViewById(R.id.name);
		nameInput.setTextAppearance(superContext, R.style.row_title_style);

		nameInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE))
						.showSoftInputFromInputMethod(
								nameInput.getWindowToken(), 0);
			}

		});

		nameInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter key-down is consumed, so Enter never reaches the text field. Other
				// keys and key-up events pass through.
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// The caller is interested in the key down event.
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

					handled = true;
				}
				return handled;
			}
		});

		emptyMessage = (TextView) findViewById(R.id.noCamerasForGroupMessage);

		// A non-null group pre-fills the name and relabels the button as Save.
		if (group != null) {
			nameInput.setText(group.getName());
			TextView save = ((TextView) findViewById(R.id.add));
			save.setText(R.string.NavigationButton_Save);
		}

		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The name is trimmed, so a blank name shows a toast and keeps the dialog open.
				String name = nameInput.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(getContext(),
							R.string.please_enter_group_name,
							Toast.LENGTH_SHORT).show();
				} else {

					if (listener != null) {
						// Edit mode requires a non-null group, whose position must be a numeric
						// string, or parseInt throws. The listener gets the same item list;
						// membership is each item's selected flag as toggled by the checkboxes.
						if (editMode) {
							listener.onSave(AddGroupDialog.this.items, editMode, group.getId(), name,
									Integer.parseInt(group.getSortIndex()));
						} else {
							// A new group is reported with an empty id and position 0.
							listener.onSave(AddGroupDialog.this.items, editMode, "", name, 0);
						}
					}
					
					// The dialog closes after a valid name even if no listener is set.
					dismiss();
				}
			}
		});
		
		this.items = new ArrayList<AddGroupDialog.CameraItem>();
		
		List<String> listCamerasInGroup = new ArrayList<String>();
		
		if(this.editMode)
			listCamerasInGroup = group.getCameraIds();
		
		// Every ListItem must be a Camera, or the cast throws. CameraItem gets the camera name as
		// title and the camera id as name.
		for (ListItem listItem : items) {
			Camera cam = (Camera)listItem;
			CameraItem c = new CameraItem(cam.getName(),cam.getId());
			
			// cameras already in the group start checked
			if(listCamerasInGroup.contains(cam.getId())){
				c.selected = true;  
			}
			
			this.items.add(c);
		}
		
		listView = (ListView) findViewById(R.id.listViewAddCamerasGroup);

		// The list is shown only when there is at least one camera; otherwise the empty message
		// replaces it.
		if (this.items.size() > 0) {		
			CameraRowAdapter adapter = new CameraRowAdapter(superContext,
					R.layout.add_cameras_to_group_row, this.items);

			listView.setAdapter(adapter);

			emptyMessage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);						
		} else {
			if (items.size() > 0 && this.items.size() == 0) {
				emptyMessage.setText(R.string.NoAnymoreCameraToBeAddedInGroups);
			}
		
			emptyMessage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		
		findViewById(R.id.add).requestFocus();
	}
	
	/**
	 * The Class CameraItem.
	 */
	public class CameraItem {

		/** The title. */
		public String title;

		/** The selected. */
		public boolean selected;

		/** The name. */
		public String name;

		/**
		 * Instantiates a new item.
		 * 
		 * @param title
		 *            the title
		 * @param name
		 *            the name
		 */
		public CameraItem(String title, String name) {
			this.title = title;
			this.name = name;
			this.selected = false;
		}
	}

	/**
	 * The Class CameraRowHolder.
	 */
	class CameraRowHolder {

		/** The name. */
		TextView name;

		/** The arrow. */
		ImageView arrow;

		/** The position. */
		int position;
		
		CheckBox checkBox;
	}

	/**
	 * The Class CameraRowAdapter.
	 */
	public class CameraRowAdapter extends ArrayAdapter<CameraItem> {

		/** The items. */
		private List<CameraItem> items;

		/** The context. */
		private Context context;

		/**
		 * Instantiates a new camera row adapter.
		 * 
		 * @param context
		 *            the context
		 * @param textViewResourceId
		 *            the text view resource id
		 * @param items
		 *            the items
		 */
		public CameraRowAdapter(Context context, int textViewResourceId,
				List<CameraItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the holder stored in its tag, so the views are looked up only
			// when a row is first inflated.
			View result = convertView;

			if (result == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				result = inflater.inflate(R.layout.add_cameras_to_group_row,
						parent, false);

				CameraRowHolder holder = new CameraRowHolder();
				holder.name = (TextView) result.findViewById(R.id.date_textview);
				holder.checkBox = (CheckBox) result.findViewById(R.id.checkbox_camera);
				holder.arrow = (ImageView) result.findViewById(R.id.arrow_item);
				result.setTag(holder);

			}

			CameraRowHolder holder = (CameraRowHolder) result.getTag();
			CameraItem item = items.get(position);

			// the checkbox id carries the row position for the click listener
			holder.checkBox.setId(position);
			
			Resources res1 = result.getResources();
			// The checkbox image is resolved by name from the framework package at run time.
			// getIdentifier returns 0 when that drawable does not exist.
			int id = Resources.getSystem().getIdentifier(
					"btn_check_holo_light", "drawable",
					"android");
			holder.checkBox.setButtonDrawable(id);

			holder.name.setId(position);

			holder.name.setTextAppearance(result.getContext(), R.style.row_title_style);
			Typeface myTypeface = Typeface.createFromAsset(result.getResources().getAssets(), "fonts/asap-regular-webfont.ttf");
			holder.name.setTypeface(myTypeface);
			
			holder.name.setLines(1);
			holder.name.setSingleLine(true);
			
			holder.arrow.setVisibility(View.GONE);
			
			// The toggle is driven by the item's selected flag, not the checkbox state. Both are
			// set explicitly, so the view and the model stay in step. The row position comes from
			// the checkbox id set above.
			View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					CheckBox b = (CheckBox) view;
				 
					
					int pos = b.getId();
					
					if(items.get(pos).selected) {
						b.setChecked(false);
						items.get(pos).selected = false;
					} 
					else { 
						b.setChecked(true);
						items.get(pos).selected = true;
					}		
				}
			};
			holder.checkBox.setOnClickListener(clickListener);
			
            	View.OnClickListener clickListenerLinearLayout = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int pos = view.getId();
				}
			};
            holder.name.setOnClickListener(clickListenerLinearLayout);
			
			holder.name.setText(item.title);
			// Rows are recycled, so the checked state is restored from the model on every bind.
			holder.checkBox.setChecked(item.selected);
			holder.position = position;

			return result;
		}
	}
	
	/**
	 * Sets the save listener.
	 * 
	 * @param listener
	 *            the listener
	 * @return the adds the group dialog
	 */
	public AddGroupDialog setSaveListener(final SaveListener listener) {
		// Returns this so the call can be chained after the constructor.
		this.listener = listener;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_UP:
			// On ACTION_UP, the dialog closes when the point is outside the top bar or inside
			// add_group_contain.
			if (!ResourceUtils.isPointInView(findViewById(R.id.top_bar_layout),
					(int) event.getX(), (int) event.getY())
					|| ResourceUtils.isPointInView(findViewById(R.id.add_group_contain),
							(int) event.getX(), (int) event.getY())) {
				this.dismiss();
				return true;
			}
		// An ACTION_UP that does not dismiss falls through to the default handling.
		default:
			return super.onTouchEvent(event);
		}
	}
}
