/*
 * Models an alarm zone read from a tree node. The constructor collects camera ids from the node's
 * Cameras children, and the other methods read zone fields such as id, name and profile as child
 * values. getId and getFolderId both return the zone id. Callers pass in full camera lists:
 * filterCameras narrows such a list to this zone's cameras, and isArmedFor checks it for an active
 * camera. modeLabel turns a profile string into a localized label.
 */
package com.dalvarix.android.model;

import android.content.Context;
import android.os.Parcelable;

import com.welrozo.android.framework.cache.TreeNode;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmZone  extends ListItem implements Parcelable {
  
  /**
   * Filled once by the constructor. Children without a CameraId value are skipped, so the list
   * holds no nulls.
   */
  private ArrayList<String> cameraIds = new ArrayList<String>();
  
  public ArrayList<String> getCameraIds() {
    return cameraIds;
  }

  public AlarmZone(TreeNode node) {
    super(node);
    ArrayList<TreeNode> camNodes = node.findChildren("Cameras");
    if (camNodes.size() > 0) {
      for (int i = 0;i < camNodes.size(); i++) {
        if (camNodes.get(i).getChildValue("CameraId") != null)
          cameraIds.add(camNodes.get(i).getChildValue("CameraId"));        
      }
    }
  }  

  @Override
  public String getId() {
    return getZoneId();
  }

  @Override
  public String getFolderId() {
    return getZoneId();
  }
 
  public String getZoneId() {
    return getChildValue("ZoneId");
  }
  public String getName() {
    return getChildValue("Name");
  }
  @Override
  public String getProfile() {
    return getChildValue("Profile");
  }
  public boolean isArmedFor(List<Camera> cams) {
    // A zone with id "0" and name "LSU" counts as armed whatever the cameras. The name is only
    // read when the id matches.
    boolean lsu = getZoneId().equals("0") && getName().equals("LSU");
    return lsu || hasActiveCamera(cams);
  }
  private boolean hasActiveCamera(List<Camera> cams) {
    // Checks every camera in the given list, not only this zone's. A null or empty list gives
    // false.
    if (cams != null && cams.size() > 0) {
      for (Camera c : cams) {
        if (c.isClvrEnabled())
          return true;
      }
    }
    return false;
  }
  /**
   * The result keeps the order of cams, and the break adds each camera at most once even if its id
   * repeats in cameraIds.
   */
  public List<Camera> filterCameras(List<Camera> cams) {
    List<Camera> result = new ArrayList<Camera>();
    for (Camera c : cams) {
      for (String id : cameraIds) {
        if (id.equals(c.getId())) {
          result.add(c);
          break;
        }
      }        
    }
    return result;
  }
  /**
   * Unknown modes give an empty string. A null mode throws NullPointerException from the string
   * switch.
   */
  public static String modeLabel(Context ctx, String mode) {
    String result = "";
    switch ( mode) {
      case "ARMED":
        result = ctx.getResources().getString(R.string.ArmedMode);
        break;
      case "PRIVATE":
        result = ctx.getResources().getString(R.string.PrivateMode);
        break;
      case "CUSTOM":
        result = ctx.getResources().getString(R.string.ScheduledMode);
        break;
      case "SILENT":
        result = ctx.getResources().getString(R.string.SilentMode);
        break;
      case "DISARMED":
        result = ctx.getResources().getString(R.string.DisarmedMode);
        break;
    }
    return result;
  }
  public boolean isPrivate() {
    return getChildValue("Profile").equals("PRIVATE");
  }
  public boolean isDisarmed() {
    return getChildValue("Profile").equals("DISARMED");
  }
}
