package com.dalvarix.android.model;

import com.welrozo.android.framework.cache.TreeNode;

/**
 * <p>ResponseElement class.</p>
 *
 */
public class ResponseElement extends TreeNode {
		/**
		 * Wraps the given node unchanged and adds no accessors.
		 */
		public ResponseElement(TreeNode element){
			super(element);
		}
}
