/*
 * Pairs a model and firmware read from a tree node with a name supplied by the caller rather than
 * read from the tree.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

public class PreferredFirmware extends TreeNode
{
	// ***********************************************************************************************
	// *** Fields
	// ***********************************************************************************************


	private final String name;

	// ***********************************************************************************************
	// *** Methods
	// ***********************************************************************************************

	public PreferredFirmware(TreeNode item, String name)
	{
		super(item);
		this.name = name;
	}

	public String getFirmware()
	{
		return this.getChildValue("Firmware");
	}

	public String getName()
	{
		return name;
	}

	public String getModel()
	{
		return this.getChildValue("Model");
	}

	@Override
	public String toString()
	{
		// For example, name "A", model "M1" and firmware "2.1" give "PreferredFirmwareItem: A # M1
		// # 2.1"; a missing value prints as null.
		return String.format("PreferredFirmwareItem: %s # %s # %s", getName(),
				getModel(), getFirmware());
	}
}
