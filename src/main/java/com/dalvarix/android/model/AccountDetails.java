/*
 * Exposes first name, telephone and email from the nested AccountDetails element of an account
 * tree, with "" for any value that is missing there.
 */
package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

public class AccountDetails extends TreeNode {

	private final TreeNode accountDetails;

	public AccountDetails(TreeNode item) {
		super(item);
		accountDetails = item.findChild("AccountDetails");
	}

	public String getFirstName() {
		return accountDetails.getChildValueOrDefault("FirstName", "");
	}

	public String getTelephone() {
		return accountDetails.getChildValueOrDefault("Telephone", "");
	}

	public String getEmail() {
		return accountDetails.getChildValueOrDefault("Email", "");
	}

}
