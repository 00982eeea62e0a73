/*
 * Exposes one notification preference record as string child values of the wrapped tree node. Each
 * setter writes its child through setChildValue, and the matching getter reads the same name back,
 * so edits live in the node itself. The notification type is only read here. No value is parsed or
 * checked.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

public class NotificationSettings extends TreeNode {
	public NotificationSettings(TreeNode node) {
		super(node);
	}
	public String getNotificationType() {
		return getChildValue("NotificationType");		
	}
	public void setEnabled(String newValue ) {
		this.setChildValue("IsEnabled", newValue);
	}
	public String getEnabled() {
		return getChildValue("IsEnabled");		
	}
	public void setAlertDelay(String newValue ) {
		this.setChildValue("AlertDelay", newValue);
	}
	public String getAlertDelay() {
		return getChildValue("AlertDelay");		
	}
	public void setRepeatTime(String newValue ) {
		this.setChildValue("RepeatTime", newValue);
	}
	public String getRepeatTime() {
		return getChildValue("RepeatTime");		
	}
	public void setAlertByEmail(String newValue ) {
		this.setChildValue("AlertByEmail", newValue);
	}
	public String getAlertByEmail() {
		return getChildValue("AlertByEmail");		
	}
	public void setAlertByPush(String newValue ) {
		this.setChildValue("AlertByPush", newValue);
	}
	public String getAlertByPush() {
		return getChildValue("AlertByPush");		
	}
}
