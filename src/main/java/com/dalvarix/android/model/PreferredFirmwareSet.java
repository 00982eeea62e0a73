/*
 * Finds the PreferredFirmwareSet child of the wrapped node and wraps each of its
 * PreferredFirmwareItem children as a FirmwareBrandSet, keeping their order. It logs the items and
 * their FirmwareInfo children at debug level.
 */
package com.dalvarix.android.model;

import android.util.Log;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class PreferredFirmwareSet extends TreeNode {
	public PreferredFirmwareSet(TreeNode node) {
		super(node);
	}
	
	public List<FirmwareBrandSet> getFirmwareSets () {
		TreeNode parent = findChild("PreferredFirmwareSet");
		List<TreeNode> list = parent.findChildren("PreferredFirmwareItem");
		Log.d("PreferredFirmwareSet", "getBrand: " + list);
		List<FirmwareBrandSet> result = new ArrayList<FirmwareBrandSet>();
		
		for (TreeNode node : list) {
			Log.d("PreferredFirmwareSet", "getBrand:  " + node.findChildren("FirmwareInfo"));
				result.add(new FirmwareBrandSet(node));
			}
		return result;
	}
}
