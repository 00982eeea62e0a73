/*
 * Lists camera brands and, when the class loads, indexes every constant in nameLookup by its name
 * lower-cased in Locale.US.
 */
package com.e.c.a.camera;

import java.util.HashMap;
import java.util.Locale;

public enum CameraBrand {
	IQEye, Acti, Axis, Brickcom, Cameramanager, DemoCamera, DLink, EagleVision, GadSpot, HikVision, Ipux, IQeye, Jpeg, Linksys, LogiSphere, Marmitek, Mobotix, ONVIFCamera, Panasonic, PlusTek, Pronet, QuickSpot, ServerCamera, Siemens, SimulatedCamera, Sony, TestCamera, VisionXIp, Vista, Vivotek, YCam, Zavio, ZepCam, IChecker, Dahua, Nubo,
	mCameraBrand;
	private static HashMap<String, CameraBrand> nameLookup = new HashMap<String, CameraBrand>();
	
	static {
		// IQEye and IQeye both become the key iqeye, so the later IQeye replaces IQEye in the map.
		for (CameraBrand b : values())
			nameLookup.put(b.name().toLowerCase(Locale.US), b);
	}
}
