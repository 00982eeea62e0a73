/*
 * Holds a layout mode number and an array of camera slots for a multi-camera view. getViewMode
 * maps 0, 1 and 2 to the single, four and nine layouts.
 */
package com.dalvarix.android.model;

import com.dalvarix.android.ui.cam.CamerasTabletMultiView;

import java.io.Serializable;

public class ViewSettings implements Serializable {
	private int mode = 0;
	/**
	 * Nine slots match the largest layout. setCameras replaces the array without checking its
	 * length.
	 */
	private Camera[] cameras = new Camera[9];
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setCameras(Camera[] cameras) {
		this.cameras = cameras;
	}
	public Camera[] getCameras() {
		return cameras;
	}
	public CamerasTabletMultiView.LayoutMode getViewMode() {
	switch ( mode) {
		case 0: 
			return CamerasTabletMultiView.LayoutMode.SINGLE;
		case 1:
			return CamerasTabletMultiView.LayoutMode.FOUR;
		case 2:
			return CamerasTabletMultiView.LayoutMode.NINE;
		}
		// unknown modes fall back to the single view
		return CamerasTabletMultiView.LayoutMode.SINGLE;
	}
}
