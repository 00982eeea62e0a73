package com.welrozo.android.framework.cache;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * The node is its own child list. equals and hashCode come from ArrayList, so they compare
 * children only, not name, value or attributes.
 */
public class TreeNode extends ArrayList<TreeNode> implements Parcelable, Serializable {
	
	private String name;
	private String value = null;	
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * Construct a tree node by copying each value of another node.
	 * 
	 * @param aNode
	 */
	public TreeNode(TreeNode aNode) {
		// A null source gives a node with a null name and no children. Children are copied deeply;
		// the attribute map is new but holds the same strings.
		if(aNode != null) {
			name = aNode.getName();
			attributes.putAll(aNode.getAttributes());
			value = aNode.getValue();
			for(TreeNode node : aNode) {
				add(node.copy());
			}
		}
	}
	
	/**
	 * Returns a copy of the node.
	 * 
	 * @return
	 */
	public TreeNode copy() {
		return new TreeNode(this);
	}
	
	/**
	 * Begin the construction of a node with information referenced from a parcel.
	 * 
	 * @param p
	 */
	public TreeNode(Parcel p) {
		// Must read in the same order writeToParcel writes: name, value, attribute bundle, then
		// children.
		name = p.readString();
		value = p.readString();
		Bundle b = p.readBundle(TreeNode.class.getClassLoader());
		for(String key : b.keySet()) {
			attributes.put(key, b.getString(key));
		}
		// Each child is rebuilt recursively through CREATOR.
		p.readTypedList(this, TreeNode.CREATOR);
	}
	
	/**
	 * The node's text.
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Adds a list of attributes to the node.
	 * 
	 * @param attributes
	 */
	public void addAttributes(Attributes attributes) {
		for(int index = 0, length = attributes.getLength(); index < length; index++) {
			String qName = attributes.getQName(index);
			// An empty qualified name happens when the parser does not report prefixes; fall back
			// to the local name. Repeated names overwrite the earlier value.
			if(qName.equals("")) {
				qName = attributes.getLocalName(index);
			}
			this.attributes.put(qName, attributes.getValue(index));
		}
	}

	/**
	 * The name of the node.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Constructor specifying the name (example: tag name).
	 * 
	 * @param name
	 */
	public TreeNode(String name) {
		this.name = name;
	}
	
	/**
	 * The node attributes.
	 * 
	 * @return
	 */
	public HashMap<String, String> getAttributes() {
		// Returns the live map, so changes to it change this node.
		return attributes;
	}
	
	/**
	 * Get the text value of a child with the specified tag name or return a default value.
	 * 
	 * @param tagNameToFind
	 * @param defaultValue
	 * @return
	 */
	public String getChildValueOrDefault(String tagNameToFind, String defaultValue) {
		TreeNode child = findChild(tagNameToFind);
		String value = null;
		if(child != null) {
			value = child.getValue();
		}
		// A child that exists but has a null value also yields the default.
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Set a new value for a child of the specific tag name.
	 * 
	 * @param newValue
	 * @return true if the system can set the text value
	 */
	public boolean setChildValue(String tagNameToFind, String newValue) {
		boolean setSucessful = false;
		TreeNode child = findChild(tagNameToFind);
		if(child != null) {
			child.setTextValue(newValue);
			setSucessful = true;
		}
		return setSucessful;
	}
	
	/**
	 * Convenience method for copying a node.
	 * 
	 * @return copy
	 */
	public Object clone() {
		return copy();
	}
	
	/**
	 * For parcelable implementation 
	 * 
	 * @return
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Set an optional value for this element.
	 * 
	 * @param v
	 */
	public void setValue(String v) {
		value = v;
	}
	
	/**
	 * Update this node's text.
	 * 
	 * @param v
	 */
	public void setTextValue(String v) {
		value = v;
	}
	
	/**
	 * Finds a child from this tree given a specified tag name.
	 * 
	 * @param tagNameToFind
	 * @return
	 */
	public TreeNode findChild(String tagNameToFind) {
		TreeNode value = null;
		Iterator<TreeNode> itr = iterator();
		while(itr.hasNext()) {
			TreeNode child = itr.next();
			// Returns only the first match. Every child must have a non-null name here.
			if(child.getName().equals(tagNameToFind)) {
				value = child;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Get the text value of a child with the specified tag name.
	 * 
	 * @param tagNameToFind
	 * @return
	 */
	public String getChildValue(String tagNameToFind) {
		return getChildValueOrDefault(tagNameToFind, null);
	}
	
	/**
	 * Find all child nodes with the specified tag name.
	 * 
	 * @param tagNameToFind
	 * @return
	 */
	public ArrayList<TreeNode> findChildren(String tagNameToFind) {
		ArrayList<TreeNode> list = new ArrayList<TreeNode>();
		Iterator<TreeNode> itr = iterator();
		while(itr.hasNext()) {
			TreeNode child = itr.next();
			if(child.getName().equals(tagNameToFind)) {
				list.add(child);
			}
		}
		return list;
	}
	
	/**
	 * Find the value for an attirbute by name.
	 * 
	 * @param key
	 * @return
	 */
	public String getAttribute(String key) {
		if(attributes != null && !attributes.isEmpty()) {
			return attributes.get(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Return each node formatted in a JSON-like string.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(name);
		sb.append("\" : {");
		// A leaf with a value prints only its value, e.g. {"a" : {"value" : "x"}}. Otherwise
		// children are listed; with no value and no children this gives {"a" : {"children" : []}}.
		if(value == null || !isEmpty()) {
			if(value != null) {
				sb.append("\"value\" : \"");
				sb.append(value);
				sb.append("\", ");
			}
			sb.append("\"children\" : [");
			int totalSize = size();
			for(int index = 0; index < totalSize; index++) {
				TreeNode child = get(index);
				sb.append(child.toString());
				if(index < totalSize - 1) {
					sb.append(", ");
				}
			}
			sb.append("]");
		} else {
			sb.append("\"value\" : \"");
			sb.append(value);
			sb.append("\"");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public static final Parcelable.Creator<TreeNode> CREATOR = new Parcelable.Creator<TreeNode>() {
		public TreeNode createTree(Parcel p) {
			return new TreeNode(p);
		}

	    public TreeNode[] newTreeArray(int size) {
	        return new TreeNode[size];
	    }

		@Override
		public TreeNode createFromParcel(Parcel p) {
	    	return createTree(p);
	    }

		@Override
		public TreeNode[] newArray(int size) {
			return newTreeArray(size);
		}
	};
	
	/**
	 * Writes out the object into a parcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		Bundle b = new Bundle();
		Set<Map.Entry<String, String>> entrySet = attributes.entrySet();
		for(Map.Entry<String, String> entry : entrySet) {
			b.putString(entry.getKey(), entry.getValue());
		}
		dest.writeBundle(b);
		// Children go last, matching the read order in the Parcel constructor.
		dest.writeTypedList(this);
	}
}
