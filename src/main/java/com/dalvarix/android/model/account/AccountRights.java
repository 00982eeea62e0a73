package com.dalvarix.android.model.account;

import com.dalvarix.android.model.list.UserRight;
import com.welrozo.android.framework.cache.TreeNode;

import java.io.Serializable;
import java.util.HashMap;

public class AccountRights implements Serializable {
	private boolean defaultAllowed = false;
    private HashMap<UserRight, Boolean> rightsMap;
	
	/**
	 * Admins get every right, and their map stays empty.
	 */
	public AccountRights(final TreeNode userRights, final boolean isAdmin) {	
		this.defaultAllowed = isAdmin;		
	    rightsMap = new HashMap<UserRight, Boolean>();
		if(!defaultAllowed){		
			UserRight[] ur = UserRight.values();
			
			for(final UserRight right : ur) {
				if(userRights.findChild(right.getLabel()) != null) {
					// A right is granted only for exactly "yes". Rights absent from the node are
					// not stored.
					rightsMap.put(right, userRights.getChildValue(right.getLabel()).equals("yes"));
				}
			}			
		}
	}
	
	public boolean hasRight(final UserRight right) {		
		// With an empty map, non-admins have every right. With a non-empty map, a right
		// not listed in the node is denied.
		return (!defaultAllowed && rightsMap.size() != 0 ? Boolean.TRUE.equals(rightsMap.get(right)) : true);					
	}
}
