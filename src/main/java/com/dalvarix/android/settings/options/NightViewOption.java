/*
 * Holds night-view values. The no-argument constructor gives the fixed choices "On" and "Off". The
 * node constructor maps IsNightViewEnabled to a state.
 */
package com.dalvarix.android.settings.options;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class NightViewOption {
	
	private String state;
	private List<String> options;
	
	public NightViewOption() {
		options = new ArrayList<String>();
		options.add("On");
		options.add("Off");
	}
	
	/**
	 * Sets only state: "no" maps to "Off" and any other value maps to "On". State stays null when
	 * the node or the child is missing.
	 */
	public NightViewOption(TreeNode m){
		if(m != null){
			TreeNode option = m.findChild("IsNightViewEnabled");
			if(option != null){
				state = option.getValue().equals("no")?"Off":"On";
			}
		}
	}
	public List<String> getOptions(){
		return options;
	}
	
	public String getState(){
		return state;
	}

}
