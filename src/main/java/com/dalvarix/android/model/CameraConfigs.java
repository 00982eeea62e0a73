/*
 * Indexes the per-camera status entries of a status response by camera id, so getCamera, as used
 * by Camera.isConfigured and setStatusIcon, needs a single map lookup. The map is filled once in
 * the constructor and not changed afterwards.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.HashMap;
import java.util.Map;

public class CameraConfigs extends TreeNode {
	private Map<String, CameraConfig> cameraMap = new HashMap<String, CameraConfig>();
	private final TreeNode cameras;

	public class CameraConfig extends TreeNode {
		
		public CameraConfig(TreeNode item) {
			super(item);	
		}
		
		public String getCameraId(){
			return this.getChildValue("CameraId");
		}
		public String getIsAvailable(){
			return this.getChildValue("IsAvailable");
		}
		public String getIsRecording(){
			return this.getChildValue("IsRecording");
		}
		public String getIsEdgeRecording(){
			return this.getChildValue("IsEdgeRecording");
		}
		public String getIsPasswordKnown(){
			return this.getChildValue("IsPasswordKnown");
		}
	}

	public CameraConfigs(TreeNode item) {
		super(item);
		cameras = item.findChild("Cameras");

		// Only children named Camera are indexed. A repeated CameraId replaces the earlier entry,
		// so getCameraCount counts distinct ids, and getCamera returns null for an unknown id.
		for (TreeNode node : cameras) {
			if (node.getName().equals("Camera")) {
				CameraConfig cameraConfig = new CameraConfig(node);
				cameraMap.put(cameraConfig.getCameraId(), cameraConfig);
				
			} 
		}
	}
	
	public int getCameraCount() {
		return cameraMap.size();
	}
	
	public CameraConfig getCamera(String id) {
		return cameraMap.get(id);
	}


}
