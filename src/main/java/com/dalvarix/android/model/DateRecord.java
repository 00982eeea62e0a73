/*
 * Wraps a date node whose date attribute names the day; wrapAll converts a node list one-to-one,
 * keeping its order.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;

public class DateRecord extends TreeNode {
	public DateRecord(TreeNode node) {
		super(node);
	}
	public static ArrayList<DateRecord> wrapAll(ArrayList<TreeNode> dateNodes) {
		ArrayList<DateRecord> result = new ArrayList<DateRecord>();
		for (TreeNode n : dateNodes) {
			result.add(new DateRecord(n));
		}
		return result;
	}
	public String getDate () {
		return getAttribute("date");
	}
}
