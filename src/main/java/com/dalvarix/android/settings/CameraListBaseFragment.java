/*
 * Holds the views shared by camera list screens and switches between the list, its empty view and
 * a delete button. Each helper checks every view for null first, so subclasses may leave any of
 * them unset.
 */
package com.dalvarix.android.settings;

import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.UserRight;

public class CameraListBaseFragment extends CameraListFragment{

	/**
	 * Immutable holder pairing a code and a ListItem with a name and description; as an inner
	 * class, each instance needs an enclosing fragment.
	 */
	public class Choice {

		public final int code;
		public final ListItem right;
		public final String name;
		public final String description;

		public Choice(int code, ListItem right, String name, String description) {
			this.code = code;
			this.right = right;
			this.name = name;
			this.description = description;
		}
	}

	protected TextView titleView;
	protected TextView deleteButton;
	protected com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter adapter;
	protected TextView messageView;
	protected ListView listView;
	protected RelativeLayout emptyView;

	public void disableDelete(){
		if (deleteButton != null){
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Empty state: delete button and list hidden, empty view shown.
	 */
	protected void onDismissed() {
		if (deleteButton != null){
			deleteButton.setVisibility(TextView.GONE);
		}
		if (emptyView != null){
			emptyView.setVisibility(RelativeLayout.VISIBLE);
		}
		if (listView != null){
			listView.setVisibility(ListView.GONE);
		}
	}


	/**
	 * Passing false leaves the delete button as it was instead of hiding it.
	 */
	protected void showContent(boolean show) {
		if ((deleteButton != null) && (show)){
			deleteButton.setVisibility(TextView.VISIBLE);
		}
		if (emptyView != null){
			emptyView.setVisibility(RelativeLayout.GONE);
		}
		if (listView != null){
			listView.setVisibility(ListView.VISIBLE);
		}		
	}
	
	
	/**
	 * Only ever enables the button, and only with DELETE_CAMERA_RIGHTS; otherwise an earlier
	 * disableDelete stays in effect.
	 */
	public void enableDeleteIfAllowed() {
		if (deleteButton != null) {
			if (this.getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_CAMERA_RIGHTS)){
				deleteButton.setEnabled(true);
			}
		}
	}
}
