/*
 * Wraps a brand node and turns each FirmwareInfo child into a PreferredFirmware, passing the
 * node's Brand child value to every entry. It builds a new list on each call.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class FirmwareBrandSet extends TreeNode {
	public FirmwareBrandSet(TreeNode node) {
		super(node);
	}
	public List<PreferredFirmware> getFirmwareList() {
		List<PreferredFirmware> result = new ArrayList<PreferredFirmware>();
		List<TreeNode> list = findChildren("FirmwareInfo");
		for (TreeNode node : list) {
			result.add(new PreferredFirmware(node, getChildValue("Brand")));
		}
		return result;
	}
}
