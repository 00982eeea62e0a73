/*
 * Parses RecordingItem nodes, found either under a Recordings child or directly under the given
 * node, into Recording objects, and answers whether any of them covers a given time.
 */
package com.dalvarix.android.model.recording;

import com.dalvarix.android.CameraManager;
import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class RecordingList {
	private List<Recording> recordings = new ArrayList<Recording>();
	private CameraManager cameraManager;
	
	public RecordingList(final TreeNode rootNode, final CameraManager manager) {
		this.cameraManager = manager;
		
        List<TreeNode> recs;
        if (rootNode.findChild("Recordings") != null) {
            recs = rootNode.findChild("Recordings").findChildren("RecordingItem");
        } 
        else {
            recs = rootNode.findChildren("RecordingItem");
        }
        
        if(recs.size() > 0) {
        	// Walks the items from last to first, so the list holds them in the reverse of their
        	// node order.
        	for(int i = recs.size() - 1; i >= 0; i--) {
        		recordings.add(new Recording(recs.get(i), this.cameraManager));
        	}
        }
	}
	
	public List<Recording> getRecordings() {
		return this.recordings;
	}
	
	/**
	 * Both ends are inclusive, through isActiveAt. For example, a recording spanning 100 to 200
	 * matches 100 and 200 but not 201.
	 */
	public boolean hasRecordingAt(final Long date) {
		if(recordings.size() > 0) {
			for(final Recording recording : recordings) {
				if(recording.isActiveAt(date)) return true;
			}
		}
		
		return false;
    }
}
