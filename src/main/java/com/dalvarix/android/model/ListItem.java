/*
 * Base for the entries of the camera and zone list, built from tree nodes and parcelable, with
 * each subclass supplying its own id and folder id. createItems turns a list of nodes into the
 * matching subclasses.
 */
package com.dalvarix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;

public abstract class ListItem extends TreeNode implements Parcelable
{
	public static ArrayList<ListItem> createItems(ArrayList<TreeNode> items)
	{
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (TreeNode node : items)
		{
			// Camera nodes with a URL child become UrlCamera and other Camera nodes become Camera.
			// Zone and CameraGroup map to their own classes, and any other name is skipped, so the
			// result can be shorter than the input.
			if (node.getName().equals("Camera"))
			{
				if (node.getChildValue("URL") != null)
				{
					listItems.add(new UrlCamera(node));
				}
				else
				{
					listItems.add(new Camera(node));
				}
			}
			else if (node.getName().equals("Zone"))
			{
				listItems.add(new AlarmZone(node));
			}
			else if (node.getName().equals("CameraGroup"))
			{
				listItems.add(new CameraGroup(node));
			}
		}

		return listItems;
	}

	public ListItem(final Parcel in)
	{
		super(in);
	}

	public ListItem(final TreeNode node)
	{
		super(node);
	}

	public abstract String getId();

	public String getServerId()
	{
		// A missing ServerId reads as "0", which Camera.hasServer treats as no server.
		return getChildValueOrDefault("ServerId", "0");
	}

	public String getName()
	{
		return this.getChildValue("Name") == null ? "" : this.getChildValue("Name");
	}

	public abstract String getFolderId();

	public boolean isCamera()
	{
		// super.getName() is the element name, not the Name child that this class's getName
		// returns.
		return super.getName().equals("Camera");
	}

	public boolean isUrlCamera()
	{
		return isCamera() && this.getChildValue("URL") != null;
	}

	public boolean isZone()
	{
		return super.getName().equals("Zone");
	}

	public String getProfile()
	{
		return this.getChildValue("Profile");
	}

	/**
	 * The item's local storage unit value (a number), or null when it has none.
	 */
	public String getLsuValue()
	{
		return this.getChildValue("Lsu");
	}

}
