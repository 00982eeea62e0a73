package com.dalvarix.android.model;

import java.io.Serializable;

/**
 * An entry of CameraManager.cameraEntries. Nothing fills that list yet, so the entry carries no
 * data.
 */
public class CameraEntry implements Serializable {
}
