/*
 * Represents a named camera group in the list, holding the ids of its member cameras collected at
 * construction.
 */
package com.dalvarix.android.model;

import android.os.Parcelable;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;

public class CameraGroup extends ListItem implements Parcelable {

	private ArrayList<String> cameraIds = new ArrayList<String>();

	public CameraGroup(TreeNode item) {
		super(item);
		// Keeps the non-null CameraId values in document order; a group without any yields an
		// empty list.
		ArrayList<TreeNode> cameras = item
				.findChildren("CameraId");
		if (cameras.size() > 0) {
			for (int i = 0; i < cameras.size(); i++) {
				if (cameras.get(i).getValue() != null)
					cameraIds.add(cameras.get(i).getValue());
			}
		}

	}

	public String getCameraGroupId() {
		return this.getChildValue("CameraGroupId");
	}

	public String getGroupName() {
		return this.getChildValue("Name");
	}

	/**
	 * The group id serves as both the item id and the folder id.
	 */
	@Override
	public String getId() {
		return getCameraGroupId();
	}

	@Override
	public String getFolderId() {
		return getCameraGroupId();
	}

	/**
	 * Returns the internal list itself, so changes made by a caller affect this group.
	 */
	public ArrayList<String> getCameraIds() {
		return cameraIds;
	}

	public String getSortIndex() {
		return this.getChildValue("SortIndex");
	}

}
