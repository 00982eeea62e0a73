/*
 * Wraps an account node and answers whether heat-map or people-counting is enabled for at least
 * one camera. The constructor collects the ClvrOptionCamerasInfo children of the
 * ClvrOptionCamerasInfoSet child, and the check scans them.
 */
package com.dalvarix.android.model.account;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;

public class ClvrOptions extends TreeNode {
	private final TreeNode clvrOptionCamerasInfoSet;
	private ArrayList<TreeNode> clvrOptionCamerasInfo;
	
	public ClvrOptions(final TreeNode rootNode) {
		super(rootNode);				

		clvrOptionCamerasInfoSet =  rootNode.findChild("ClvrOptionCamerasInfoSet");
		// Starts empty, so a missing set node leaves an empty list rather than null.
		clvrOptionCamerasInfo = new ArrayList<TreeNode>();
		if(clvrOptionCamerasInfoSet!=null) {
			clvrOptionCamerasInfo = clvrOptionCamerasInfoSet.findChildren("ClvrOptionCamerasInfo");
		}
	}
	
	public boolean isHeatMapOrPeopleCountingEnabled() {
		Integer maxCameras;
		
		if(clvrOptionCamerasInfo.size() > 0) {
			for(TreeNode cameraInfoNode:clvrOptionCamerasInfo) {
				if (cameraInfoNode != null)
				{
					// An entry counts when its ClvrOption is HeatMap or PeopleCounting and its
					// MaxCameras is above zero. For example, HeatMap with MaxCameras 2 returns
					// true at once; with 0 the scan moves on.
					if (cameraInfoNode.getChildValue("ClvrOption").equals("HeatMap"))
					{
						maxCameras = Integer.parseInt(cameraInfoNode.getChildValue("MaxCameras"));
						if (maxCameras != null && maxCameras > 0)
						{
							return true;
						}
					}
					else if (cameraInfoNode.getChildValue("ClvrOption").equals("PeopleCounting"))
					{
						maxCameras = Integer.parseInt(cameraInfoNode.getChildValue("MaxCameras"));
						if (maxCameras != null && maxCameras > 0)
						{
							return true;
						}
					}
				}
			}
			
		}
		return false;
	}
	
}
