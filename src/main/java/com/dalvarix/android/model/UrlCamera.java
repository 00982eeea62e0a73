/*
 * A camera addressed by its own URL child: its snapshot URL is that URL plus the snapshot path and
 * camera id, ignoring size and session.
 */
package com.dalvarix.android.model;

import android.os.Parcelable;

import com.dalvarix.android.CameraManager;
import com.welrozo.android.framework.cache.TreeNode;

public class UrlCamera extends Camera implements Parcelable
{
	public UrlCamera(TreeNode item)
	{
		super(item);
	}

	@Override
	public String getSnapshotUrl(final CameraManager manager, ThumbnailSize size)
	{
		return this.getChildValue("URL") + "api/snapshots/getSnapshot?camera_id=" + getId(); 
	}
}
