/*
 * Names the five camera settings that CameraSettingsController reports to its listener, each
 * carrying a lowercase label.
 */
package com.dalvarix.android.settings.camera;

public enum CameraOperation {
    ROTATION_OPERATION("rotation"),
    BACKLIGHT_OPERATION("backlight"),
    ANTIFLICKERING_OPERATION("antiflickering"),
    NIGHTVIEW_OPERATION("nightview"),
    DAYNIGHT_OPERATION("daynight");

    private String label;

    CameraOperation(String label) {
        this.label = label;
    }
}
