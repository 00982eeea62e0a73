package com.dalvarix.android.model.list;

/**
 * Each list type carries the label it is known by.
 */
public enum CameraListType {
	/**
	 * Undefined stub.
	 */
	NONE("None"),
	
	/**
	 * The cameras that are "live".
	 */
	LIVE_CAMERAS("myCameras"),	
	
	/**
	 * The cameras that are used to demonstrate product.
	 */
	DEMO_CAMERAS("demoCameras"),
	
	/**
	 * The cameras which have recordings.
	 */
	RECORDING_CAMERAS("recordings");

	private String label;
	
	private CameraListType(final String label) {
		this.label = label;
	}
	
	/**
	 * There is no reverse lookup from a label to a type.
	 */
	public String getLabel() {
		return this.label;
	}
}
