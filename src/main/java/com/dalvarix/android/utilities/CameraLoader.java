/*
 * Fetches the account's cameras and then their status overview, and shows an offline alert naming
 * up to two cameras that the status marks unavailable. The two requests are chained: the status
 * call starts only from the first call's response, and only when that response gives at least one
 * camera. Both calls send the user params plus include_lsu=1.
 */
package com.dalvarix.android.utilities;

import android.content.Context;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraLoader {

    private static HashMap<String, String> buildRequestParams(CameraManager cameraManager) {
        // Builds a new map, so adding include_lsu leaves the manager's own params unchanged.
        HashMap<String, String> params = new HashMap(cameraManager.getUserParams());
        params.put("include_lsu", "1");
        return params;
    }

    public static void loadCameras(CameraManager manager, Context context) {
        new ServerCallTask(context, "api/camera/", "getCameras", CameraLoader.buildRequestParams(manager), null).setResponseListener(new ServerCallTask.ResponseListener() {

            @Override
            public void onResponse(Response response, ResponseStatus s1) {
                List<Camera> cameras = CameraLoader.parseCameras(s1);

                // An empty camera list ends the chain with no status request and no alert.
                if (!cameras.isEmpty()) {
                    CameraLoader.loadCameraStatus(manager, context, cameras);
                }
            }
        }).execute();
    }

    public static void loadCameraStatus(CameraManager manager, Context context, List<Camera> cameras) {
        new ServerCallTask(context, "api/camera/", "getCamerasStatusOverview", CameraLoader.buildRequestParams(manager), null).setResponseListener(new ServerCallTask.ResponseListener() {

            @Override
            public void onResponse(Response response, ResponseStatus s1) {
                CameraConfigs cameraStatus = CameraLoader.parseCameraStatus(s1);
                List<String> unavailableNames = CameraLoader.collectUnavailableNames(cameras, cameraStatus);
                // The list is passed to the alert even when it is empty.
                CameraOfflineAlert.showAlert(context, unavailableNames);
            }
        }).execute();
    }

    // Collects at most two camera names whose status entry is not "yes".
    private static List<String> collectUnavailableNames(List<Camera> cameras, CameraConfigs cameraStatus) {
        List<String> unavailableNames = new ArrayList();

        for (Camera camera : cameras) {
            if (camera == null || camera.getId() == null) {
                continue;
            }

            CameraConfigs.CameraConfig config = cameraStatus.getCamera(camera.getId());

            // Cameras without a status entry count as available, and "yes" is matched without
            // regard to case.
            if (config == null || config.getIsAvailable().equalsIgnoreCase("yes")) {
                continue;
            }

            unavailableNames.add(camera.getName());

            // Stops after the second name; with three offline cameras, only the first two in list
            // order are reported.
            if (unavailableNames.size() > 1) {
                break;
            }
        }

        return unavailableNames;
    }

    private static List<Camera> parseCameras(ResponseStatus s1) {
        TreeNode cameras = s1.asElement().findChild("Cameras");
        // Assumes the Cameras child exists and that every item createItems builds from a Camera
        // node is a Camera, since each item is cast below.
        List<ListItem> nodes = new ArrayList(ListItem.createItems(cameras.findChildren("Camera")));
        List<Camera> cameraList = new ArrayList();
        Iterator<ListItem> iterator = nodes.iterator();

        while (iterator.hasNext()) {
            ListItem node = (ListItem) iterator.next();
            cameraList.add((Camera) node);
        }

        return cameraList;
    }

    private static CameraConfigs parseCameraStatus(ResponseStatus s1) {
        TreeNode data = s1.asElement();
        CameraConfigs cameraStatus = new CameraConfigs(data);
        return cameraStatus;
    }
}
