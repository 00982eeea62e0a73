package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class FirmwareBrandSet extends TreeNode {
	public FirmwareBrandSet(TreeNode node) {
		super(node);
	}
	/**
	 * Each FirmwareInfo child is paired with this set's Brand child value.
	 */
	public List<FirmwareInfo> getFirmwareList() {
		List<FirmwareInfo> result = new ArrayList<FirmwareInfo>();
		List<TreeNode> list = findChildren("FirmwareInfo");
		for (TreeNode node : list) {
			result.add(new FirmwareInfo(node, getChildValue("Brand")));
		}
		return result;
	}
}
