/*
 * Shows the user a dialog that one or more cameras are offline, with title and message text taken
 * from string resources and the camera names filled in.
 */
package com.dalvarix.android.utilities;

import android.content.Context;

import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.List;

public class CameraOfflineAlert {
	public static void showAlert(Context context, List<String> cameraNames) {
		// A null or empty list returns before any resource lookup, so no dialog appears.
		if (cameraNames == null || cameraNames.isEmpty()) {
			return;
		}

		String title = context.getString(R.string.error_camera_offline_title);
		// One name is filled into the single-camera message; two or more name the first two.
		String message = cameraNames.size() == 1 ? String.format(context.getString(R.string.error_camera_offline_message), cameraNames.get(0)) :
			String.format(context.getString(R.string.error_multiple_cameras_offline_message), cameraNames.get(0), cameraNames.get(1));
		LoadingDialog d = new LoadingDialog(title, message);
		d.show(context);
	}
}
