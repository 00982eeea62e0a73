/*
 * Holds two public, mutable strings as a simple pair.
 */
package com.dalvarix.android.model;

public class NamePair {
	public String first;
	public String second;
	public NamePair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
