/*
 * Builds, runs and post-processes one HTTP call to the camera server API. The URL is a server base
 * plus a service path, a method name and a URL-encoded query string. Each constructor picks the
 * base (an explicit host and port, the recording server of the camera named by camera_id for
 * methods mapped to "rec", the session's server, or a default) and an OkHttp client. When the call
 * finishes, the XML body becomes a ResponseStatus and the progress dialog closes. Then either the
 * response listener gets the result or the error code is handled: an expired session means a new
 * login and a retry of the same call, and other codes show dialogs, log out or go to an
 * ErrorHandler. The override host, the override ports and the cached camera list are static fields
 * shared by all tasks and rewritten on every URL resolution.
 */
package com.dalvarix.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.util.Log;

import okhttp3.OkHttpClient;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.model.account.UserAccount;
import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.XmlTreeParser;
import com.welrozo.android.framework.http.RequestTask;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A RequestTask whose request URL is fixed in the constructor; the fields below let the completion
 * listener and restoreSession rebuild and rerun the same call.
 */
public class ServerCallTask extends RequestTask {

    /**
     * Rebuilt as a new list by every applyCameraOverrides call and then filled with Camera items
     * only, so it holds cameras from the most recent URL resolution, not a lasting cache.
     */
    public static ArrayList<com.dalvarix.android.model.ListItem> cachedCameras = null;
    public static String statusCode = "0";
    public static String lastCameraId = "";

    public static String cachedUrl = "";
    public static String cachedToken = "";

    /**
     * Static, so every task shares these three values. resolveServerUrl clears them, lets
     * applyCameraOverrides fill them, then reads them at once, so they only mean something right
     * after that sequence. An empty overrideHost means "no override".
     */
    public static String overrideHost = "";
    public static String overridePort = "";
    public static String overrideHttpsPort = "";

    // Server module ("api" or "rec") that serves each API method
    private static final Map<String, String> endpointModules = new HashMap<>();

    static {
        // Only the value "rec" changes routing: applyCameraOverrides tests for it. Every other
        // value, this one included, leaves the URL on the session or default server.
        endpointModules.put("login", "api_cameramanager");
        endpointModules.put("logout", "api");
        endpointModules.put("getLocalServerInfoIPhone", "api");
        endpointModules.put("getServerInfo", "api");
        endpointModules.put("getCurrentTime", "api");
        endpointModules.put("getFavorites", "api");
        endpointModules.put("addFavorite", "api");
        endpointModules.put("deleteFavorite", "api");
        endpointModules.put("getColorScheme", "api");
        endpointModules.put("getAccountInfo", "api");
        endpointModules.put("addCamera", "api");
        endpointModules.put("updateCamera", "api");
        endpointModules.put("deleteCamera", "api");
        endpointModules.put("getCameras", "api");
        endpointModules.put("getCameraTree", "api");
        endpointModules.put("getFolders", "api");
        endpointModules.put("getSupportedModels", "api");
        endpointModules.put("moveCamera", "api");
        endpointModules.put("updateFolder", "api");
        endpointModules.put("addFolder", "api");
        endpointModules.put("deleteFolder", "api");
        endpointModules.put("moveToDirection", "rec");
        endpointModules.put("moveToCenter", "rec");
        endpointModules.put("getOutputStatus", "rec");
        endpointModules.put("setOutput", "rec");
        endpointModules.put("triggerRecording", "rec");
        endpointModules.put("getRecordings", "rec");
        endpointModules.put("getDaysWithRecordings", "rec");
        endpointModules.put("getRecordingsNew", "rec");
        endpointModules.put("deleteRecordingsFromInterval", "rec");
        endpointModules.put("deleteRecordings", "rec");
        endpointModules.put("hasRecordingsInInterval", "rec");
        endpointModules.put("getFirstRecordingFromInterval", "rec");
        endpointModules.put("getLastRecordingFromInterval", "rec");
        endpointModules.put("getPublicCameraList", "api");
        endpointModules.put("addAndroidRegistrationId", "api");
        endpointModules.put("deleteRegistrationId", "api");
        endpointModules.put("getNotifications", "api");
        endpointModules.put("setNotifications", "api");
        endpointModules.put("getAccountDetails", "api");
        endpointModules.put("getLightCondition", "rec");
        endpointModules.put("isLightEnabled", "rec");
        endpointModules.put("setLightCondition", "rec");
        endpointModules.put("enableLight", "rec");
        // A second put for a key already added above replaces it, so getRecordingsNew ends up
        // mapped to "api" and is not routed to a recording server.
        endpointModules.put("getRecordingsNew", "api");
        endpointModules.put("resetPassword", "api");
        endpointModules.put("addPreset", "rec");
        endpointModules.put("removePreset", "rec");
        endpointModules.put("moveToPreset", "api");
        endpointModules.put("getNrOfChannels", "rec");
        endpointModules.put("getPnPURL", "api");
        endpointModules.put("addAxisPnpCamera", "api");
        endpointModules.put("waitForCameratoConnect", "rec");
        endpointModules.put("setCameraDetails", "rec");
        endpointModules.put("getRecordingStorageOptions", "rec");
        endpointModules.put("get360VideoMode", "rec");
        endpointModules.put("getSupportedResolutions", "rec");
        endpointModules.put("getWirelessInfo", "rec");
        endpointModules.put("getCamera", "api");
        endpointModules.put("getCameraServer", "api");
        endpointModules.put("enableWirelessFunctionality", "rec");
        endpointModules.put("enableGuardTour", "rec");
        endpointModules.put("isGuardTourEnabled", "rec");
        endpointModules.put("getSnapshot", "rec");
        endpointModules.put("streaming", "rec");
        endpointModules.put("recording_streaming", "rec");
        endpointModules.put("isRecording", "rec");
        endpointModules.put("getCamerasStatusOverview", "api");
        endpointModules.put("updatePnpDetails", "api");
        endpointModules.put("getCameraGroups", "api");
        endpointModules.put("addCameraGroup", "api");
        endpointModules.put("updateCameraGroup", "api");
        endpointModules.put("deleteCameraGroup", "api");
        endpointModules.put("addCameraToGroup", "api");
        endpointModules.put("deleteCameraFromGroup", "api");
        endpointModules.put("updateCameraGroupSortIndex", "api");
        endpointModules.put("addFeedbackLog", "api");
        endpointModules.put("getEventRecordingServer", "api");
        endpointModules.put("getDigestSettings", "api");
        endpointModules.put("addZone", "api");
        endpointModules.put("setDigestSettings", "api");
        endpointModules.put("removeZone", "api");
        endpointModules.put("updateZone", "api");
        endpointModules.put("getZones", "api");
        endpointModules.put("setZoneStatus", "api");
        endpointModules.put("getNotificationSettings", "api");
        endpointModules.put("setNotificationSettings", "api");
        endpointModules.put("getClvrOptionsCamerasInfo", "api");
        endpointModules.put("getSubUserRights", "api");
        endpointModules.put("getLockedRecordings", "api");
        endpointModules.put("getCameraLockingInfo", "api");
        endpointModules.put("unlockRecordings", "api");
        endpointModules.put("lockRecordings", "api");
        endpointModules.put("getLockedRecordingsMultipleCameras", "api");
        endpointModules.put("getDayNightOptions", "api");
        endpointModules.put("setDayNightOption", "api");
        endpointModules.put("getDayNightOption", "api");
        endpointModules.put("getBacklightOptions", "api");
        endpointModules.put("getBacklightOption", "api");
        endpointModules.put("setBacklightOption", "api");
        endpointModules.put("getExposureOptions", "api");
        endpointModules.put("getImageSettings", "api");
        endpointModules.put("setExposureControl", "api");
        endpointModules.put("getRotationImageOptions", "api");
        endpointModules.put("getRotateImageSettedOption", "api");
        endpointModules.put("setRotateImage", "api");
        endpointModules.put("isNightViewEnabled", "api");
        endpointModules.put("setNightViewEnabled", "api");
        endpointModules.put("getPreferredFirmwareVersion", "api");
    }

    /**
     * The caller's map is kept by reference, not copied; restoreSession adds the user parameters
     * into this same map before it retries.
     */
    private HashMap<String, String> params;

    private Context context;

    private String servicePath;

    private String methodName;

    private String loadingMessage;

    private ProgressDialog progressDialog;

    private ResponseListener responseListener = null;

    private ErrorHandler errorHandler = null;

    private OnClickListener dialogClickListener = null;

    /**
     * When true, error statuses go through handleErrorResponse first. The retry after a recent
     * session reset turns this off so that a second session error cannot start another retry.
     */
    private boolean autoHandleErrors = true;

    /**
     * Set by handleErrorResponse for codes 301 and 305 so that no error dialog appears while the
     * session is being restored.
     */
    private boolean suppressDialogs = false;

    /**
     * The base URL comes from resolveServerUrl with no camera response and no overrides. A method
     * mapped to "rec" with a camera_id param can still go to that camera's recording server. Uses
     * the application's shared client when there is one.
     */
    public ServerCallTask(Context context, String servicePath, String methodName,
                          HashMap<String, String> params, String loadingMessage) {
        super(new com.welrozo.android.framework.http.HttpRequest(
                resolveServerUrl(context, null, params, methodName, null) + servicePath + methodName + buildQueryString(params)),
                createHttpClient(context));

        initRequest(context, servicePath, methodName, params, loadingMessage);
    }

    /**
     * Same URL rules as the first constructor, but the request and a new client both get the given
     * timeout instead of the shared client.
     */
    public ServerCallTask(Context context, String servicePath, String methodName,
                          HashMap<String, String> params, String loadingMessage, int timeout) {
        super(new com.welrozo.android.framework.http.HttpRequest(
                resolveServerUrl(context, null, params, methodName, null) + servicePath + methodName + buildQueryString(params), timeout),
                createTimedClient(timeout));

        initRequest(context, servicePath, methodName, params, loadingMessage);
    }

    public ServerCallTask(Context context, String servicePath, String methodName,
                          HashMap<String, String> params, String loadingMessage, String serverIp, String httpsPort) {
        super(new com.welrozo.android.framework.http.HttpRequest(
                "https://" + serverIp + ":" + httpsPort +
                        "/" + servicePath + methodName + buildQueryString(params)), createHttpClient(context));

        initRequest(context, servicePath, methodName, params, loadingMessage);
    }

    /**
     * Builds a fresh client per call; nothing is shared with the application client.
     */
    private static OkHttpClient createTimedClient(int timeout) {
        return HttpRequest.createClient(timeout).build();
    }

    /**
     * The context's application is cast to CameraManager, so an Activity, Service or Application
     * context must belong to that application class. Any other Context type gets a fresh client
     * instead of the shared one.
     */
    public static OkHttpClient createHttpClient(Context context) {
        CameraManager app = null;

        if (context instanceof Activity) {
            app = (CameraManager) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            app = (CameraManager) ((Service) context).getApplication();
        } else if (context instanceof Application) {
            app = (CameraManager) context;
        }

        // The value 30000 is passed to HttpRequest.createClient as the timeout of the fallback
        // client.
        return app != null ? app.getHttpClient() : createTimedClient(30000);
    }

    /**
     * Uses the saved host from preferences when one exists, else the host and HTTPS port from
     * string resources. Passing a null app always gives the resource defaults.
     */
    public static String buildBaseUrl(Context context, CameraManager app) {
        String url = null;

        if (app == null) {
            url = "https://" + context.getResources().getString(R.string.default_host) + ":" +
                    context.getResources().getString(R.string.default_https_port) + "/";
        } else {
            // The host key alone decides the branch; the port is read from httpsPortKey without
            // its own check.
            if (app.getPreferences().getString(CameraManager.hostKey, null) != null) {
                url = "https://" + app.getPreferences().getString(CameraManager.hostKey, "") + ":" +
                        app.getPreferences().getString(CameraManager.httpsPortKey, null) + "/";
            } else {
                url = "https://" + context.getResources().getString(R.string.default_host) + ":" +
                        context.getResources().getString(R.string.default_https_port) + "/";
            }
        }

        return url;
    }

    /**
     * HTTPS variant of the resolver, the one the first two constructors use.
     */
    public static String resolveServerUrl(Context context, ResponseElement cameraResponse, HashMap<String, String> params, String methodName, ArrayList<String> overrides) {
        return resolveServerUrl(context, true, cameraResponse, params, methodName, overrides);
    }

    /**
     * Order of choice: override host (the recording server from overrides or the cached camera
     * list), then the GlobalIp and port children of cameraResponse, then the session's server IP
     * and port, then buildDefaultUrl. Every result ends with "/". A context that does not resolve
     * to CameraManager falls back to buildBaseUrl with resource defaults.
     */
    public static String resolveServerUrl(Context context, boolean useHttps, ResponseElement cameraResponse, HashMap<String, String> params, String methodName, ArrayList<String> overrides) {
        CameraManager app = null;
        if (context instanceof Activity) {
            app = (CameraManager) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            app = (CameraManager) ((Service) context).getApplication();
        } else if (context instanceof Application) {
            app = (CameraManager) context;
        }

        String url = "";

        if (app != null) {
            // Clearing first stops host and ports set for an earlier call from routing this call;
            // applyCameraOverrides only writes them in the "rec" case.
            clearOverrides();
            applyCameraOverrides(context, params, methodName, overrides);
            // A camera response without an override uses its GlobalIp with HttpsPort or HttpPort,
            // chosen by useHttps.
            if (cameraResponse != null) {

                if (useHttps) {
                    if (!overrideHost.equals("")) {
                        url = "https://" + overrideHost + ":" + overrideHttpsPort + "/";
                    } else {
                        url = "https://" + cameraResponse.getChildValue("GlobalIp") + ":" +
                                cameraResponse.getChildValue("HttpsPort") + "/";
                    }
                } else {
                    if (!overrideHost.equals("")) {
                        url = "http://" + overrideHost + ":" + overridePort + "/";
                    } else {
                        url = "http://" + cameraResponse.getChildValue("GlobalIp") + ":" +
                                cameraResponse.getChildValue("HttpPort") + "/";
                    }
                }
            } else {
                // With no camera response, the logged-in session decides the server; the session's
                // getters take the app as an argument.
                SessionInfo userInfo = app.getSessionInfo();

                if (userInfo != null) {
                    if (useHttps) {
                        if (!overrideHost.equals("")) {
                            url = "https://" + overrideHost + ":" + overrideHttpsPort + "/";
                        } else {
                            url = "https://" + userInfo.getServerIp(app) + ":" +
                                    userInfo.getHttpsPort(app) + "/";
                        }
                    } else {
                        if (!overrideHost.equals("")) {
                            url = "http://" + overrideHost + ":" + overridePort + "/";
                        } else {
                            url = "http://" + userInfo.getServerIp(app) + ":" +
                                    userInfo.getHttpPort(app) + "/";
                        }
                    }
                } else {
                    // No saved session, for example before the first login, so the static API host
                    // and HTTPS port are used.
                    url = buildDefaultUrl(app);
                }
            }
        } else {
            // A context that is not an Activity, Service or Application, so no app is known and
            // the override step is skipped too.
            url = buildBaseUrl(context, null);
        }
        Log.d("URL", "getServerUrl: " + url);
        return url;
    }

    /**
     * Uses only the static CameraManager.apiHost and CameraManager.httpsPort.
     */
    public static String buildDefaultUrl(CameraManager app) {
        return "https://" + CameraManager.apiHost + ":" + CameraManager.httpsPort + "/";
    }

    /**
     * Gives "" for null or empty params, otherwise "?k1=v1&k2=v2". The order follows the map's
     * iteration order, which a HashMap does not fix.
     */
    private static String buildQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            int i = 0;
            for (Entry<String, String> entry : params.entrySet()) {
                builder.append(buildQueryParam(i == 0, entry.getKey(), entry.getValue()));
                ++i;
            }
        }
        return builder.toString();
    }

    /**
     * Example: key "name", value "a b+c". URLEncoder gives "a+b%2Bc", the replace turns the
     * space's "+" into "%20", and the result is "?name=a%20b%2Bc". A real plus was already encoded
     * as %2B, so the replace does not touch it.
     */
    private static String buildQueryParam(boolean firstParameter, String key, String value) {
        StringBuilder builder = new StringBuilder();
        builder.append((firstParameter ? "?" : "&") + key + "=");
        try {
            builder.append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            LogUtils.warnWithCause("Failed to encode value: " + value, e);
        }
        return builder.toString().replaceAll("[+]", "%20");
    }

    /**
     * Resets the shared override state; the empty string is the "unset" marker that
     * resolveServerUrl tests.
     */
    public static void clearOverrides() {
        overrideHost = "";
        overridePort = "";
        overrideHttpsPort = "";
    }

    /**
     * Called by every constructor after the request exists. It stores what a retry needs,
     * optionally shows a dialog, and adds the listener that turns the HTTP result into a
     * ResponseStatus and routes it.
     */
    private void initRequest(Context context, String servicePath, String methodName,
                             HashMap<String, String> params, String loadingMessage) {
        this.context = context;

        this.servicePath = servicePath;
        this.methodName = methodName;
        this.params = params;
        this.loadingMessage = loadingMessage;

        // A null or empty message means no dialog. A context that cannot host a dialog, such as a
        // Service, only produces a warning.
        if (loadingMessage != null && !loadingMessage.equals("")) {
            try {
                this.progressDialog = ProgressDialog
                        .show(context, null, loadingMessage, true, true);

                this.progressDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the task; onComplete then skips all result
                        // handling, so no listener or error dialog fires.
                        ServerCallTask.this.cancel(true);
                    }
                });
            } catch (Exception e) {
                LogUtils.warn("Failed to start Progree Dialog, check your context");
            }
        }
        this.addListener(new Listener() {
            // Holds the parsed status between onResponse and onComplete. It stays null when the
            // HTTP call failed, the task was cancelled or the body did not parse.
            private ResponseStatus status;

            @Override
            public void onResponse(Response response) {
                try {
                    // Only a successful HTTP response is parsed; a parse error is logged and
                    // leaves status null.
                    if (response.isSuccessful()) {
                        try {
                            if (!ServerCallTask.this.isCancelled()) {
                                LogUtils.debug("Content: " + response.getBody());
                                XmlTreeParser parser = new XmlTreeParser();
                                // The whole body is parsed as an XML tree; ResponseStatus reads
                                // the error code and message from that tree.
                                this.status = new ResponseStatus(parser.parse(response.getBody()));
                            }
                        } catch (Exception e) {
                            LogUtils.errorWithCause("Server call failed.", e);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.errorWithCause(
                            "Failed to handle server response(on task ending)", e);
                }
            }


            @Override
            public void onComplete(Response response) {
                try {
                    // The dialog is dismissed before any result handling, so it never stays on
                    // screen behind an error dialog or a new screen.
                    if (ServerCallTask.this.progressDialog != null
                            && ServerCallTask.this.progressDialog.isShowing()) {
                        ServerCallTask.this.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    LogUtils.errorWithCause("Failed to dissmis dialog", e);
                }

                try {
                    // A cancelled task ends here with no callback at all.
                    if (!ServerCallTask.this.isCancelled()) {
                        if (this.status != null && this.status.hasError()) {
                            if (ServerCallTask.this.isAutoHandleErrors()) {
                                // Returning here skips the generic error dialog;
                                // handleErrorResponse returns true when it has dealt with the
                                // code, for example by starting a re-login.
                                if (ServerCallTask.this.handleErrorResponse(this.status, methodName)) {
                                    return;
                                }
                            }

                            // Reached when errors are not auto-handled or the handler returned
                            // false. The server's own error text is shown unless dialogs are
                            // suppressed.
                            if (!ServerCallTask.this.suppressDialogs) {
                                new LoadingDialog(getContext().getString(R.string.Error), this.status
                                        .getError()).show(ServerCallTask.this.getContext(),
                                        ServerCallTask.this.dialogClickListener);
                            }
                        } else {
                            // The HTTP call failed, so no status was parsed; the message assumes a
                            // connection problem.
                            if (!response.isSuccessful()) {
                                if (!ServerCallTask.this.suppressDialogs) {

                                    String message = getContext().getString(R.string.error_not_internet_connection);

                                    new LoadingDialog(getContext().getString(R.string.Error),
                                            message).show(ServerCallTask.this.getContext(),
                                            ServerCallTask.this.dialogClickListener);
                                    // Called only when dialogs are not suppressed, and with the
                                    // status from onResponse, which is still null after a failed
                                    // call.
                                    if (ServerCallTask.this.errorHandler != null) {
                                        ServerCallTask.this.errorHandler.handle(this.status);
                                    }
                                }
                            } else {
                                // Success path. Status may be null when the body failed to parse,
                                // so listeners must allow for that. Nothing happens when no
                                // listener is set.
                                ResponseListener listener = ServerCallTask.this.getResponseListener();

                                if (listener != null) {
                                    listener.onResponse(response, this.status);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.errorWithCause("Failed to handle server response", e);
                }
            }
        });
    }

    /**
     * Sets the overrides only when all three hold: params has camera_id, methodName is known and
     * it maps to "rec". Explicit overrides win over the camera list. params is read with
     * containsKey, so callers pass a map, even if empty.
     */
    public static void applyCameraOverrides(Context context, HashMap<String, String> params, String methodName, ArrayList<String> overrides) {
        // Replaced on every call, so the cached list only ever reflects the last lookup.
        cachedCameras = new ArrayList<>();
        if (params.containsKey("camera_id") && endpointModules.containsKey(methodName) && endpointModules.get(methodName).equals("rec")) {
            if (overrides != null) {
                // The overrides list is read by position: index 0 is the host, 1 the HTTP port, 2
                // the HTTPS port, so it needs at least three entries.
                overrideHost = overrides.get(0);
                overridePort = overrides.get(1);
                overrideHttpsPort = overrides.get(2);
            } else if (context instanceof FragmentTabsActivity && ((FragmentTabsActivity) context).cameraItems != null) {
                setCachedCameras(((FragmentTabsActivity) context).cameraItems);

                // The loop does not stop at a match, so if two cameras share the id the last one
                // wins. With no match the overrides stay empty and the session server is used.
                for (int i = 0; i < cachedCameras.size(); ++i) {
                    if (cachedCameras.get(i) != null) {
                        ListItem item = cachedCameras.get(i);
                        if (item.getId().equals(params.get("camera_id"))) {
                            // The cast holds because setCachedCameras keeps only Camera instances.
                            overrideHost = ((Camera) item).getRecordingServerIp();
                            overridePort = ((Camera) item).getRecordingHttpPort();
                            overrideHttpsPort = ((Camera) item).getRecordingHttpsPort();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the shared list with the Camera items of the given list, dropping nulls
     * and other ListItem types. cachedCameras must already be non-null; applyCameraOverrides
     * assigns a new list just before calling this.
     */
    public static void setCachedCameras(ArrayList<ListItem> items) {
        if (cachedCameras != null) {
            cachedCameras.clear();
        }

        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i) != null && items.get(i) instanceof Camera) {
                cachedCameras.add(items.get(i));
            }
        }

    }

    /**
     * The context must be an Activity or a Service. This clears the stored user, saved credentials, the camera
     * cache and the tab's camera list, then opens LoginActivity and finishes the current screen, if any.
     */
    private void logout(CameraManager app) {
        // A Service context has no screen to finish, so act is null and only the new activity is
        // started.
        final Activity act = this.context instanceof Activity ? (Activity) this.context : null;

        app.saveUser((SessionInfo) null);
        app.logout();
        app.getEditor().putString("currentEmail", "")
                .putString("currentPassword", "")
                .commit();

        // Drops the cameras loaded by CamerasService so the next user does not see them.
        CamerasService.resetCache();

        if (act instanceof FragmentTabsActivity) {
            if (((FragmentTabsActivity) act).cameraItems != null) {
                ((FragmentTabsActivity) act).cameraItems.clear();
            }
        }

        // The start uses this.context, so for a Service it starts from the service; the flag value
        // is used as given.
        this.context.startActivity(new Intent(this.context, LoginActivity.class).setFlags(335609856));
        if (act != null) {
            act.finish();
        }
    }

    /**
     * Returns true only when an Activity or Service context let it log out. An Application context
     * returns false, so the caller goes on to its error dialog.
     */
    private boolean logoutFromApp() {
        CameraManager app = null;

        boolean redirect = false;

        if (context instanceof Activity) {
            app = (CameraManager) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            app = (CameraManager) ((Service) context).getApplication();
        }

        if (app != null) {
            logout(app);
            redirect = true;
        }

        return redirect;
    }

    /**
     * Returns true when a fresh login was started; that result tells onComplete the error is
     * handled. The quick-retry path returns false, but dialogs are already suppressed by the
     * caller, so no error dialog appears. Nothing happens without stored credentials.
     */
    private boolean restoreSession() {
        boolean redirect = false;

        if (context != null) {
            CameraManager app = null;

            if (context instanceof Activity) {
                app = (CameraManager) ((Activity) context).getApplication();
            } else if (context instanceof Service) {
                app = (CameraManager) ((Service) context).getApplication();
            }

            if (app != null) {
                if (app.hasCredentials()) {
                    LogUtils.debug("RESTORE SESSION : " + (CameraManager.lastResetTime + 90000L) + " < " + CameraManager.lastResetTime);
                    LogUtils.debug("RESTORE SESSION : " + (CameraManager.lastResetTime + 90000L < System.currentTimeMillis()));
                    LogUtils.debug("RESTORE SESSION Method: " + this.methodName);
                    // Log in again unless the session was reset within the last 90 seconds;
                    // otherwise retry the call with the stored session parameters.
                    if (CameraManager.lastResetTime + 90000L < System.currentTimeMillis() || CameraManager.lastResetTime == 0L) {
                        LogUtils.debug("RESTORE SESSION ");
                        // Copies the stored credentials so that adding application_id does not
                        // change the app's map.
                        HashMap<String, String> params = new HashMap<>(app.getCredentials());
                        params.put("application_id", this.context.getString(R.string.application_id));

                        CameraManager finalApp = app;
                        // The login call has no loading message, so no second dialog appears; it
                        // runs three chained steps: login, getAccountInfo, then the original call
                        // again.
                        new ServerCallTask(this.context, "api/user/", "login", params, null)
                                .setResponseListener(new ServerCallTask.ResponseListener() {
                                    public void onResponse(Response response, ResponseStatus status) {
                                        final CameraManager cityOpsApp = finalApp;
                                        // The login response becomes the new session, and stamping
                                        // lastResetTime starts the 90 second window that makes
                                        // later session errors retry instead of logging in again.
                                        cityOpsApp.saveUser(new SessionInfo(status.asElement()));
                                        CameraManager.lastResetTime = System.currentTimeMillis();

                                        LogUtils.debug("RESTORE SESSION  ");
                                        (new ServerCallTask(ServerCallTask.this.context, "api/account/", "getAccountInfo", cityOpsApp.getUserParams(), (String) null)).setResponseListener(new ServerCallTask.ResponseListener() {
                                            public void onResponse(Response response, ResponseStatus status) {
                                                CameraManager cityApp = cityOpsApp;
                                                cityApp.saveAccountInfo(new UserAccount(status.asElement()));
                                                if (cityApp.isLoggedIn()) {
                                                    LogUtils.debug("RESTORE SESSION -" + ServerCallTask.this.methodName);
                                                    // The original call is rebuilt with the refreshed
                                                    // user params and the same listener. Its base URL is
                                                    // resolved again, and errors are auto-handled as
                                                    // usual.
                                                    ServerCallTask.this.params.putAll(cityApp.getUserParams());
                                                    (new ServerCallTask(ServerCallTask.this.context, ServerCallTask.this.servicePath, ServerCallTask.this.methodName, ServerCallTask.this.params, ServerCallTask.this.loadingMessage)).setResponseListener(ServerCallTask.this.responseListener).execute(new Void[0]);
                                                }

                                            }
                                        }).execute(new Void[0]);
                                    }
                                })
                                .setAutoHandleErrors(true)
                                .setDialogClickListener(new OnClickListener() {
                                    // If the login itself fails and the user closes its error
                                    // dialog, an Activity-based task stamps the reset time and
                                    // logs out fully.
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ServerCallTask.this.context instanceof Activity) {
                                            CameraManager.lastResetTime = System.currentTimeMillis();
                                            ServerCallTask.this.logout(finalApp);
                                        }
                                    }
                                })
                                .execute(new Void[0]);
                        redirect = true;
                    } else {
                        // Within 90 seconds of a reset only one retry is made, with auto error
                        // handling off, so a second session error shows a dialog instead of
                        // looping.
                        this.params.putAll(app.getUserParams());
                        (new ServerCallTask(this.context, this.servicePath, this.methodName, this.params, this.loadingMessage)).setResponseListener(this.responseListener).setAutoHandleErrors(false).execute(new Void[0]);
                    }

                }
            }
        }

        return redirect;
    }

    /**
     * Clears the session and saved email and password, then opens LoginActivity. The context is
     * cast to Activity to finish it. The camera cache and tab list are left as they are.
     */
    private void redirectToLogin() {
        CameraManager app = null;

        if (this.context instanceof Activity) {
            app = (CameraManager) ((Activity) this.context).getApplication();
        } else if (this.context instanceof Service) {
            app = (CameraManager) ((Service) this.context).getApplication();
        } else if (this.context instanceof Application) {
            app = (CameraManager) this.context;
        }

        if (app != null) {
            app.saveUser((SessionInfo) null);
            app.logout();

            app.getEditor().putString("currentEmail", "")
                    .putString("currentPassword", "")
                    .commit();

            final Activity act = (Activity) this.context;
            act.startActivity(new Intent(this.context, LoginActivity.class).setFlags(335609856));
            act.finish();
        }
    }


    /**
     * Used as the click listener of the error dialogs shown in onComplete; returns this so calls
     * can be chained before execute.
     */
    public ServerCallTask setDialogClickListener(OnClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;

        return this;
    }

    public ServerCallTask setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;

        return this;
    }

    public ServerCallTask setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        return this;
    }

    public ServerCallTask setAutoHandleErrors(boolean autoHandleErrors) {
        this.autoHandleErrors = autoHandleErrors;

        return this;
    }

    /**
     * Returns true when the code was fully handled and the generic error dialog must not appear. A
     * null status returns false. An errorHandler is consulted first for 302 and for every code
     * outside the explicit cases, and its result is used as is.
     */
    public boolean handleErrorResponse(ResponseStatus status, String methodName) {
        boolean handled = false;
        if (status != null) {
            int code = status.getCode();
            switch (code) {
                case 301:
                    // Codes 301 and 305 both mean the session must be restored; dialogs are
                    // silenced first so no error dialog shows while it happens.
                    this.suppressDialogs = true;
                    return this.restoreSession();
                case 302:
                    // A set handler decides 302 alone; without one, control breaks out to the
                    // logout below the switch.
                    if (this.errorHandler != null) {
                        return errorHandler.handle(status);
                    }
                    break;
                case 305:
                    this.suppressDialogs = true;
                    return this.restoreSession();
                // Falls through to the LoginActivity check below the switch.
                case 413:
                    break;
                // Inside LoginActivity the error goes to the handler, and is unhandled when there
                // is none; elsewhere it causes a full logout.
                case 454: {
                    return this.context instanceof LoginActivity ? (this.errorHandler != null && this.errorHandler.handle(status)) : this.logoutFromApp();
                }
                default:
                    // With a handler set, none of the built-in dialogs or actions below run for
                    // these codes.
                    if (this.errorHandler != null) {
                        return errorHandler.handle(status);
                    }
                    switch (code) {
                        case 413:
                            if (!methodName.equals("login")) {
                                this.redirectToLogin();
                                handled = true;
                            }
                            return handled;
                        case 419:
                            // Codes 419, 420, 422 and 451 each show a fixed localized message and
                            // report the error as handled, so the server text is not shown too.
                            new LoadingDialog(context.getString(R.string.Error), this.context.getString(R.string.the_given_url_is_incorrect))
                                    .show(this.context);
                            return true;
                        case 420:
                            new LoadingDialog(context.getString(R.string.Error), this.context.getString(R.string.the_name_entered_for_the_camera_is_not_allowed))
                                    .show(this.context);
                            return true;
                        case 422:
                            new LoadingDialog(context.getString(R.string.Error), this.context.getString(R.string.the_username_or_password_contains_illegal_characters))
                                    .show(this.context);
                            return true;
                        case 451:
                            new LoadingDialog(context.getString(R.string.Error), this.context.getString(R.string.this_local_url_is_not_valid))
                                    .show(this.context);
                            return true;
                        // Resets the camera cache and restarts CamerasService with the app's
                        // current data mode.
                        case 690: {
                            CameraManager app = (CameraManager) this.context.getApplicationContext();
                            if (app != null) {
                                CamerasService.resetCache();
                                this.context
                                        .startService(new Intent(this.context, CamerasService.class).putExtra("mode",
                                                app.dataMode.getLabel()));
                            }

                            return true;
                        }
                        case 840:
                            // Passes the status to the response listener with a null response, so
                            // a task that can get this code needs a listener, and the listener
                            // must accept a null response.
                            this.getResponseListener().onResponse(null, status);
                            return true;
                        // Any other code is left to the generic error dialog in onComplete.
                        default:
                            return handled;
                    }
            }
            // Only 302 without an errorHandler and 413 reach this point, because both break out of
            // the switch. Inside LoginActivity a set errorHandler gets the status; anywhere else the
            // user is fully logged out.
            handled = this.context instanceof LoginActivity ? (this.errorHandler != null && this.errorHandler.handle(status)) : this.logoutFromApp();
        }
        // Reached only for a null status, or through the logout rule below the switch.
        return handled;
    }

    /**
     * True hides every error dialog from onComplete, including the connection error, and also
     * skips the errorHandler call on failed HTTP calls.
     */
    public ServerCallTask setSuppressDialogs(boolean suppressDialogs) {
        this.suppressDialogs = suppressDialogs;

        return this;
    }

    /**
     * Shows the cancelable progress dialog without a message; onComplete dismisses it.
     */
    public ServerCallTask setShowProgress(boolean showProgress) {
        // Does nothing when a dialog already exists, for example one made from loadingMessage, so
        // a task shows at most one dialog.
        if (showProgress && this.progressDialog == null) {
            try {
                this.progressDialog = ProgressDialog.show(this.context, null, null, true, true);
                this.progressDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ServerCallTask.this.cancel(true);
                    }
                });
            } catch (Exception e) {
                LogUtils.errorWithCause("Failed to show progress dialog", e);
            }
        }

        return this;
    }

    /**
     * Read by onComplete to decide whether handleErrorResponse runs before the error dialog.
     */
    public boolean isAutoHandleErrors() {
        return this.autoHandleErrors;
    }

    public Context getContext() {
        return this.context;
    }

    public ResponseListener getResponseListener() {
        return this.responseListener;
    }

    /**
     * Returns true when it handled the status; handleErrorResponse passes that result back, and
     * true stops the generic error dialog.
     */
    public interface ErrorHandler {
        public boolean handle(ResponseStatus status);
    }

    /**
     * Gets the HTTP response and the parsed status for a successful call. The response is null for
     * code 840, and the status is null when the body did not parse.
     */
    public interface ResponseListener {
        public void onResponse(Response response, ResponseStatus status);
    }
}
