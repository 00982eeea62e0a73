/*
 * Collects rotation values from a settings node. It takes every AvailableRotation under
 * SupportedRotations, or the single CurrentRotation value when there is no supported list.
 */
package com.dalvarix.android.settings.options;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class RotationOptions {
	
	private List<String> options;
	
	public RotationOptions(TreeNode m){
		options = new ArrayList<String>();
		TreeNode m1 = m.findChild("SupportedRotations");
		// With no SupportedRotations and no CurrentRotation child, options stays empty.
		if(m1 == null){
			TreeNode rotation = m.findChild("CurrentRotation");
			if(rotation != null){
				options.add(rotation.getValue());
			}
		}else {
			ArrayList<TreeNode> rotations = m1.findChildren("AvailableRotation");
			if(rotations.size()>0){
				for(int i=0;i<rotations.size();i++){
					options.add(rotations.get(i).getValue());
				}
			}
		}
	}
	
	public List<String> getOptions(){
		return options;
	}
}
