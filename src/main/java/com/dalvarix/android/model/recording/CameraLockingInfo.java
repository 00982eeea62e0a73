/*
 * Reads recording-lock limits from the CameraLockingInfo child of a node by parsing three numeric
 * children. When that child is absent, the constructor returns early and the Longs stay null while
 * releaseTimeInDays stays 0.
 */
package com.dalvarix.android.model.recording;

import com.welrozo.android.framework.cache.TreeNode;

public class CameraLockingInfo {
	private Long lockingTotalTime;
	private int releaseTimeInDays;
	private Long lockingFreeTime; 
	
	public CameraLockingInfo(final TreeNode rootNode) {
		TreeNode locking = rootNode.findChild("CameraLockingInfo");
		if(locking == null || locking == null) return;
		
		lockingTotalTime = Long.valueOf(locking.getChildValue("LockingTotalTime"));
		releaseTimeInDays = Integer.valueOf(locking.getChildValue("LockingReleaseTimeInDays"));
		lockingFreeTime =  Long.valueOf(locking.getChildValue("LockingFreeTime"));
	}	
	
    public Long getLockingFreeTime() {
    	return lockingFreeTime;
    }
}
