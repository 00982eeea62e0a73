/*
 * Runs as a background service that loads camera, zone, group and status data from the server and
 * announces each outcome by broadcast. The start intent's mode extra chooses either a full reload,
 * throttled by a static timestamp, or a status-only refresh. The full reload chains four requests,
 * each started from the previous response, and keeps each result in a field. It ends in
 * publishCameras, which turns the cached trees into list items, hands them to CameraManager and
 * broadcasts LIVE_CAMERAS. Failures broadcast ERROR instead.
 */
package com.dalvarix.android.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.ServerCallTask.ErrorHandler;
import com.dalvarix.android.utilities.ServerCallTask.ResponseListener;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class CamerasService extends Service {
    /**
     * Static, so the throttle is shared by all instances; 0 means never fetched and forces the
     * next fetch.
     */
    private static long lastFetchTime = 0;
    /**
     * Public and static, so it outlives an instance and can be read from outside; null when the
     * last zones response had no element.
     */
    public static TreeNode zonesData = null;
    public final int cacheTimeoutMs = 900000;
    private CameraManager cameraManager;
    /**
     * Volatile because response callbacks write these fields and publishCameras and
     * fetchCameraStatus read them.
     */
    private volatile TreeNode camerasData;
    private volatile TreeNode statusData;
    private volatile TreeNode cameraGroupsData;

    /**
     * Handles a failed status-only refresh by broadcasting the same ERROR action as
     * broadcastError.
     */
    private ServerCallTask.ErrorHandler errorHandler = new ServerCallTask.ErrorHandler() {
        @Override
        public boolean handle(ResponseStatus status) {
            Intent notifyPointsIntent = new Intent();
            notifyPointsIntent.setAction("com.dalvarix.android.utilities.CamerasService.ERROR");
            sendBroadcast(notifyPointsIntent);
            return true;
        }
    };

    /**
     * Lets callers force the next full fetch whatever the throttle says.
     */
    public static void resetCache() {
        lastFetchTime = 0;
    }

    // Loads cameras, zones, camera groups and status overview one after another, at most once every 15 minutes.
    private void fetchCameras() {
        // Example: after a fetch at time t, a start at t + 10 minutes is skipped and a start at t
        // + 16 minutes runs.
        if (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime > 900000) {
            // Set before any response arrives, so starts during a slow chain are skipped, and a
            // failed chain still counts as a fetch until the cache is reset.
            lastFetchTime = System.currentTimeMillis();
            // One params map is shared by all four requests in the chain.
            final HashMap<String, String> params = new HashMap(this.cameraManager.getUserParams());
            params.put("include_lsu", "1");
            new ServerCallTask(CamerasService.this, "api/camera/", "getCameras", params, null, 5000).setResponseListener(new ResponseListener() {
                public void onResponse(Response response, ResponseStatus s1) {
                    CamerasService.this.camerasData = s1.asElement();
                    // Zones load only after cameras succeed; the error handlers of the first three
                    // steps broadcast ERROR and end the chain.
                    new ServerCallTask(CamerasService.this, "api/zones/", "getZones", params, null, 5000).setResponseListener(new ResponseListener() {
                        public void onResponse(Response response, ResponseStatus s2) {
                            if (s2.asElement() != null) {
                                CamerasService.zonesData = s2.asElement();
                            } else {
                                CamerasService.zonesData = null;
                            }
                            new ServerCallTask(CamerasService.this, "api/camera/", "getCameraGroups", params, null, 5000).setResponseListener(new ResponseListener() {
                                public void onResponse(Response response, ResponseStatus s3) {
                                    CamerasService.this.cameraGroupsData = s3.asElement();
                                    // The last step publishes in both outcomes. On success it
                                    // first rebuilds the login state from the new status tree; on
                                    // error it publishes without touching the status.
                                    new ServerCallTask(CamerasService.this, "api/camera/", "getCamerasStatusOverview", params, null, 5000).setResponseListener(new ResponseListener() {
                                        public void onResponse(Response response, ResponseStatus s1) {
                                            CamerasService.this.statusData = s1.asElement();
                                            CameraManager cameraManager = CamerasService.this.cameraManager;
                                            CameraConfigs cameraConfigs = new CameraConfigs(CamerasService.this.statusData);
                                            cameraManager.setLoginState(cameraConfigs);
                                            CamerasService.this.publishCameras();
                                        }
                                    }).setErrorHandler(new ErrorHandler() {
                                        public boolean handle(ResponseStatus status) {
                                            CamerasService.this.publishCameras();
                                            return true;
                                        }
                                    }).execute(new Void[0]);
                                }
                            }).setErrorHandler(new ErrorHandler() {
                                public boolean handle(ResponseStatus status) {
                                    CamerasService.this.broadcastError();
                                    return true;
                                }
                            }).execute(new Void[0]);
                        }
                    }).setErrorHandler(new ErrorHandler() {
                        public boolean handle(ResponseStatus status) {
                            CamerasService.this.broadcastError();
                            return true;
                        }
                    }).execute(new Void[0]);
                }
            }).setErrorHandler(new ErrorHandler() {
                public boolean handle(ResponseStatus status) {
                    CamerasService.this.broadcastError();
                    return true;
                }
            }).execute(new Void[0]);
        }
    }

    private void fetchCameraStatus() {
        HashMap<String, String> params = new HashMap(this.cameraManager.getUserParams());
        params.put("include_lsu", "1");
        new ServerCallTask(CamerasService.this, "api/camera/", "getCamerasStatusOverview", params, null).setResponseListener(new ResponseListener() {
            public void onResponse(Response response, ResponseStatus s1) {
                // An empty response keeps the previous status tree; the login state is rebuilt
                // either way.
                if (!(s1 == null || s1.asElement() == null)) {
                    CamerasService cameraService = CamerasService.this;
                    cameraService.statusData = s1.asElement();
                }
                CameraManager cameraManager = CamerasService.this.cameraManager;
                CameraConfigs cameraConfigs = new CameraConfigs(CamerasService.this.statusData);
                cameraManager.setLoginState(cameraConfigs);
                // The state broadcast goes out only when the rebuilt state counts at least one
                // camera.
                if (CamerasService.this.cameraManager.getLoginState().getCameraCount() > 0) {
                    Intent notifyPointsIntent = new Intent();
                    notifyPointsIntent.setAction("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE");
                    CamerasService.this.sendBroadcast(notifyPointsIntent);
                }
            }
        }).setErrorHandler(this.errorHandler).execute(new Void[0]);
    }

    private void broadcastError() {
        Intent notifyPointsIntent = new Intent();
        notifyPointsIntent.setAction("com.dalvarix.android.utilities.CamerasService.ERROR");
        sendBroadcast(notifyPointsIntent);
    }

    /**
     * Cameras and zones go into one list; a tree that is null is logged and skipped. Any
     * exception, such as a tree without its expected child, is caught and broadcast as ERROR.
     */
    public void publishCameras() {
        try {
            ArrayList<ListItem> cameras = new ArrayList();
            TreeNode cams;
            if (this.camerasData != null) {
                cams = this.camerasData.findChild("Cameras");
                cameras.addAll(ListItem.createItems(cams.findChildren("Camera")));
            } else {
                LogUtils.error("CamerasData == null ");
            }
            if (zonesData != null) {
                cams = zonesData.findChild("Zones");
                cameras.addAll(ListItem.createItems(cams.findChildren("Zone")));
            } else {
                LogUtils.error("ZonesData == null ");
            }
            this.cameraManager.saveCameras(cameras);
            // Groups are optional: without a CameraGroups child, the manager's selected cameras
            // are left as they are.
            if (!(this.cameraGroupsData == null || this.cameraGroupsData.findChild("CameraGroups") == null)) {
                TreeNode groups = this.cameraGroupsData.findChild("CameraGroups");
                ArrayList<ListItem> selectedCameras = new ArrayList();
                selectedCameras.addAll(ListItem.createItems(groups.findChildren("CameraGroup")));
                this.cameraManager.setSelectedCameras(selectedCameras);
            }
            // LIVE_CAMERAS goes out after saving, even when both trees were missing and the saved
            // list is empty.
            Intent notifyPointsIntent = new Intent();
            notifyPointsIntent.setAction("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS");
            sendBroadcast(notifyPointsIntent);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("Failed to fill server data - CamerasService");
            broadcastError();
        }
    }

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.cameraManager = (CameraManager) getApplication();
        // Each new instance clears the throttle, so its first full-fetch request runs.
        lastFetchTime = 0;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or a missing mode extra throws here and the empty catch ignores it;
            // the start still returns the default from super.
            String mode = intent.getStringExtra("mode");
            // All three list modes trigger the same full fetch, "update_cameras" refreshes only
            // the status, and any other mode does nothing.
            if (mode.equals(CameraListType.DEMO_CAMERAS.getLabel())) {
                fetchCameras();
            } else if (mode.equals(CameraListType.LIVE_CAMERAS.getLabel())) {
                fetchCameras();
            } else if (mode.equals(CameraListType.RECORDING_CAMERAS.getLabel())) {
                fetchCameras();
            } else if (mode.equals("update_cameras")) {
                fetchCameraStatus();
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
