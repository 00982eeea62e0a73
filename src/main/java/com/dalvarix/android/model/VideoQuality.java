/*
 * Wraps a video quality node. isHigh compares its value to "high" after lowercasing, and
 * qualityName maps true to "high" and false to "low".
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

public class VideoQuality extends TreeNode {
	public VideoQuality(TreeNode node) {
		super(node);
	}
	public String getId() {
		return getAttribute("id");		
	}
	public String qualityName(boolean set) {
		if (set) {
			return "high";
		}
		return "low";
	}
	public boolean isHigh() {
		return getValue().toLowerCase().equals("high");
	}
}
