/*
 * Requests a fixed screen orientation for an activity: landscape when CameraManager.isTablet()
 * reports a tablet, portrait otherwise, so one call resets orientation by device type.
 */
package com.dalvarix.android.utilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.dalvarix.android.CameraManager;

public class OrientationHelper {

    /**
     * Enables landscape orientation on tablets and portrait orientation on
     * phones
     */
	public static void applyOrientation(Activity activity) {
		if (CameraManager.isTablet()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
