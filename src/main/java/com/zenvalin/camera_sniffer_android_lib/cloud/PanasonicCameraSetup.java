/*
 * Adds a camera to the user's account through a chain of asynchronous requests, where each step
 * starts from the previous step's success callback. addCamera checks the name and credential
 * formats, asks the server for the channel count and then the PnP URL, and hands off to
 * ensureZone. handleUnsupportedCamera registers the camera to obtain its key and id, sets the
 * admin account on the device, and points the device's remote HTTP settings at the PnP URL in two
 * passes, the second with a save flag. It then looks up the camera's server and waits for the
 * camera to connect. The steps share state through the camera object's fields (channels, pnpUrl,
 * cameraKey, cameraId). A failure reports an error code to the listener or calls
 * removeUnauthorizedCamera.
 */
package com.zenvalin.camera_sniffer_android_lib.cloud;

import android.util.Log;

import com.zenvalin.camera_sniffer_android_lib.network.camera.CameraServerLookup;
import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.request.ResponseTask;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SdkMode;

import java.util.HashMap;
import java.util.regex.Pattern;

public class PanasonicCameraSetup extends AbstractCameraController {
    /**
     * These defaults are passed to the base controller on construction. setCredentials also
     * requires the old username to equal getDefaultUsername().
     */
    public static String defaultUsername3 = "admin";
    public static String defaultPassword3 = "12345";
    /**
     * This flag is static, so every instance shares it. addCamera sets it to true before each add,
     * and handleUnsupportedCamera sends global_url only while it is true.
     */
    private static boolean useGlobalUrl = true;

    public PanasonicCameraSetup(DeviceInfo camera, CameraCallback listener, SdkMode mode){
        super(camera, listener, mode, defaultUsername3, defaultPassword3);
    }

    // Splits a URL into { path, host, port }
    private String[] splitUrl(String url){
        String[] retVal = new String[3];

        int firstslashIndex = url.indexOf("/", 9);
        retVal[0] = url.substring(firstslashIndex);
        // After the scheme is removed, only host:port should remain. The last replace drops any
        // slash still left.
        String hostname = url.substring(0, firstslashIndex).replace("http://", "").replace("https://","").replace("/", "");
        // An explicit port is required: without a colon, splits has one element and reading
        // splits[1] throws. For example, host part "cam:81" with path "/p/x" returns {"/p/x",
        // "cam", "81"}.
        String[] splits = hostname.split(":");
        retVal[1] = splits[0];
        retVal[2] = splits[1];

        return retVal;
    }

    /**
     * An empty result marks a failed remote-server step and a non-empty one marks success. On
     * success the settings are sent again with the save flag; on failure the camera is removed
     * with the stranded-camera code.
     */
    private void verifyDefaultPassword(String result) {
        if (!result.isEmpty()) {
            configureHttpServerWithSave();
        } else {
            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
        }
    }

    /**
     * This is the final step of the chain. The camera id reaches the listener only when the
     * connect wait succeeds; an error reports -1.
     */
    private void waitForCameraConnect(String host, String port) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("camera_id", String.valueOf(camera.cameraId));

        HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onSuccess(ApiResult result) {
                listener.onCameraUpdated(getCameraInfo(), camera.cameraId, ErrorCode.SUCCESSFUL_TASK);
            }
        };

        // host and port come from the server lookup in fetchCameraCredentials, not from the
        // session.
        new HttpRequest(callback, host, port, "api/camera/", "waitForCameratoConnect", params);
    }

    /**
     * Same empty-means-failure convention as verifyDefaultPassword. Success goes on to the server
     * lookup instead of another device call.
     */
    private void checkAccountAndFetchCredentials(String result) {
        if (!result.isEmpty()) {
            fetchCameraCredentials();
        } else {
            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
        }
    }

    /**
     * The checks run in order (name, then username, then password), and only the first failure is
     * reported to the listener. The name may be any non-empty length, but the username and
     * password must be 4 to 15 characters. All three may contain only spaces, ASCII or Unicode
     * letters, digits, underscore, apostrophe, hyphen and ampersand. For example, username "abc"
     * fails with INVALID_CAMERA_USERNAME_FORMAT even when the name and password are valid.
     */
    private boolean validateCameraCredentials(String name, String username, String password) {
        if (name != null && name.length() != 0 && Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", name)) {
            if (username == null || username.length() < 4 || username.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", username)) {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_USERNAME_FORMAT);
                return false;
            } else if (password == null || password.length() < 4 || password.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", password)) {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_PASSWORD_FORMAT);
                return false;
            }
        } else {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_NAME);
            return false;
        }
        return true;
    }

    /**
     * Fetches the channel count; fetchPnpUrl later uses it to choose the is_video_server flag.
     */
    private void isNameValid() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", session.userId);
            params.put("session_id", session.sessionId);
            params.put("display_brand", getModel());
            params.put("display_model", getSerial());

            HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
                @Override
                public void onError() {
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                }

                @Override
                public void onSuccess(ApiResult result) {
                    // The channel count is parsed only when an NrOfChannels node is present. A
                    // non-numeric value falls to the catch and stops the chain.
                    if (result != null && result.asNode() != null && result.asNode().findChild("NrOfChannels") != null) {
                        try {
                            camera.channels = Integer.parseInt(result.asNode().getChildValue("NrOfChannels"));
                            fetchPnpUrl();
                        } catch(NumberFormatException exception) {
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                        }
                    } else {
                        // Without a channel count, an Error text containing "session has expired"
                        // is reported as an invalid session; any other reply, including a null
                        // one, gets the generic error.
                        String errorString = (result != null && result.asNode() != null) ? result.asNode().getChildValue("Error") : null;
                        if (errorString != null && errorString.contains("session has expired")) {
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_SESSION_ID);
                        } else {
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                        }
                    }
                }
            };
            new HttpRequest(callback,session.host, session.port, "api/camera/", "getNrOfChannels", params);
        } catch (Exception e) {
            Log.e("PanasonicCamera", "Failed to check if the camera is video_server" + e.toString());
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
        }

    }

    private void fetchPnpUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("version", "2");
        // A positive channel count marks the device as a video server. Zero or a negative value
        // sends "no".
        if(camera.channels > 0) {
            params.put("is_video_server", "yes");
        } else {
            params.put("is_video_server", "no");
        }
        params.put("display_brand", getModel());
        params.put("display_model", getSerial());

        HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCI);
            }

            @Override
            public void onSuccess(ApiResult result) {
                if (result != null && result.asNode() != null && result.asNode().findChild("PnPURL") != null) {
                    // splitUrl in both remote-server steps later reads this stored URL, so it must
                    // hold host, port and path.
                    camera.pnpUrl = result.asNode().getChildValue("PnPURL");
                    // ensureZone is the last step of the addCamera path shown here.
                    ensureZone();
                } else {
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCI);
                }
            }
        };

        new HttpRequest(callback, session.host, session.port, "api/firmware/", "getPnPURL", params);
    }

    /**
     * The camera's own username and password serve both as the login for the request and as the
     * new admin ID and Pass, encoded with encodeParam. Any failure stops the chain with
     * ERROR_SETTING_CREDENTIALS.
     */
    private void setAdminCredentials() {
        String[] params = new String[3];
        // Unlike the two remote-server steps, this always appends the port.
        params[0] = getHost() + ":" + getPort();
        if (!params[0].contains("http://")) {
            params[0] = "http://" + params[0];
        }
        params[0] += "/Set?Func=Admin&Kind=1&ID=" + encodeParam(camera.username) + "&Pass="
                + encodeParam(camera.password) + "&Mode=3";
        params[1] = camera.username;
        params[2] = camera.password;

        ResponseTask.ResponseTaskCallback callback = new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int httpStatusCode) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onErrorWithBody(int httpStatusCode, byte[] responseBody) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onSuccess(byte[] responseBody) {
                configureRemoteHttpServer();
            }
        };

        new ResponseTask(callback).execute(params);
    }

    /**
     * Needs camera.pnpUrl from fetchPnpUrl, plus cameraId and cameraKey from
     * handleUnsupportedCamera. Every outcome goes to verifyDefaultPassword: errors pass "" and
     * success passes the username.
     */
    private void configureRemoteHttpServer() {
        String[] params = new String[3];
        params[0] = getHost();
        if (!params[0].contains("http://")) {
            params[0] = "http://" + params[0];
        }
        if (params[0].lastIndexOf(":") < 7) {
            params[0] += ":" + getPort();
        }

        String[] urlSegments = splitUrl(camera.pnpUrl);

        params[0] += "/Set?Func=HttpSvrIfFacAdj&Kind=1&RHttpEnable=1&RHttpHost=" + urlSegments[1]
                + "&RHttpPort=" + urlSegments[2] + "&RFileName=" + urlSegments[0] + "&RID=" + camera.cameraId
                + "&RPassword=" + camera.cameraKey + "&RKeepTime=60000&RRetryTime=5000";
        params[1] = camera.username;
        params[2] = camera.password;

        ResponseTask.ResponseTaskCallback callback = new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int httpStatusCode) {
                verifyDefaultPassword("");
            }

            @Override
            public void onErrorWithBody(int httpStatusCode, byte[] responseBody) {
                verifyDefaultPassword("");
            }

            @Override
            public void onSuccess(byte[] responseBody) {
                verifyDefaultPassword(camera.username);
            }
        };

        new ResponseTask(callback).execute(params);
    }

    /**
     * Same as configureRemoteHttpServer, but with Func=HttpServer and RSaveEnable=1. Its outcome
     * decides whether the server lookup runs.
     */
    private void configureHttpServerWithSave() {
        String[] params = new String[3];
        params[0] = getHost();
        if (!params[0].contains("http://")) {
            params[0] = "http://" + params[0];
        }
        if (params[0].lastIndexOf(":") < 7) {
            params[0] += ":" + getPort();
        }

        String[] urlSegments = splitUrl(camera.pnpUrl);

        params[0] += "/Set?Func=HttpServer&Kind=1&RHttpEnable=1&RHttpHost=" + urlSegments[1]
                + "&RHttpPort=" + urlSegments[2] + "&RFileName=" + urlSegments[0] + "&RID=" + camera.cameraId
                + "&RPassword=" + camera.cameraKey + "&RKeepTime=60000&RRetryTime=5000&RSaveEnable=1";
        params[1] = camera.username;
        params[2] = camera.password;

        ResponseTask.ResponseTaskCallback callback = new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int httpStatusCode) {
                checkAccountAndFetchCredentials("");
            }

            @Override
            public void onErrorWithBody(int httpStatusCode, byte[] responseBody) {
                checkAccountAndFetchCredentials("");
            }

            @Override
            public void onSuccess(byte[] responseBody) {
                checkAccountAndFetchCredentials(camera.username);
            }
        };

        new ResponseTask(callback).execute(params);
    }

    /**
     * The id returned by the lookup is not used; only the server and port are passed on.
     */
    private void fetchCameraCredentials() {
        CameraServerLookup.CameraServerCallback callback = new CameraServerLookup.CameraServerCallback() {
            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onServerFound(String server, String port, String id) {
                waitForCameraConnect(server, port);
            }
        };

        CameraServerLookup lookup = new CameraServerLookup(
                session.userId,
                session.sessionId,
                session.host,
                session.port,
                String.valueOf(camera.cameraId),
                callback
        );

        lookup.lookup();
    }

    /**
     * Registers the camera with the account server. Its CameraKey and CameraId replace the
     * camera's fields before the device setup starts.
     */
    @Override
    protected void handleUnsupportedCamera() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("display_brand", getModel());
        params.put("display_model", getSerial());
        params.put("server_id", "0");
        params.put("folder_id", camera.folderId.toString());
        params.put("name", camera.name);
        params.put("username", camera.username);
        params.put("password", camera.password);
        params.put("channel", "0");
        // The global URL is built from the session's server host and port, not from the camera's
        // address.
        if(useGlobalUrl) {
            params.put("global_url", "http://" + session.host + ":" + session.port);
        }
        params.put("local_url", (getHost().contains("http://") ? "" : "http://") + getHost() +
                ":" + getPort());
        params.put("auto_connect", "yes");
        // Colons in the MAC are turned into hyphens, so "aa:bb" is sent as "aa-bb".
        params.put("mac", getMac().replace(":", "-"));

        HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onSuccess(ApiResult result) {
                if (result != null && result.asNode() != null && result.asNode().findChild("Camera") != null) {
                    camera.cameraKey = result.asNode().findChild("Camera").getChildValue("CameraKey");
                    String cameraIdStr = result.asNode().findChild("Camera").getChildValue("CameraId");
                    try {
                        // A missing or non-numeric CameraId removes the camera and returns, so
                        // setAdminCredentials never runs with an id that could not be parsed.
                        camera.cameraId = Integer.parseInt(cameraIdStr);
                    }catch(NumberFormatException exception) {
                        removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                        return;
                    }
                    // A null key or the key "0" is treated as a failed registration.
                    if (camera.cameraKey != null && !camera.cameraKey.equals("0")) {
                        setAdminCredentials();
                    } else {
                        removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                    }
                } else {
                    removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                }
            }
        };

        new HttpRequest(callback, session.host, session.port, "api/camera/", "addCamera", params);
    }

    @Override
    protected void addCamera(String cameraName, Integer folderId, String imagePath, String username, String password) {
        // Resets the shared flag so a new add always sends global_url.
        useGlobalUrl = true;
        if (validateCameraCredentials(cameraName, username, password)) {
            isNameValid();
        }
    }

    @Override
    protected void verifyCredentials(String username, String password, ResponseTask.ResponseTaskCallback callback) {
        String[] params = new String[3];
        params[0] = getHost() + ":" + getPort();
        if (!params[0].contains("http://")) {
            params[0] = "http://" + params[0];
        }
        params[0] += "/live/index.html";
        params[1] = username;
        params[2] = password;

        new ResponseTask(callback).execute(params);
    }

    @Override
    public void setCredentials(String oldUsername, String oldPassword, String newPassword) {
        // The new password must pass the same 4–15 character and character-set rule as addCamera.
        // Only the default username may be changed, and it is checked against the old username.
        if (newPassword == null || newPassword.length() < 4 || newPassword.length() > 15
                || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", newPassword)) {
            listener.onCameraFailed(getCameraInfo(), ErrorCode.INVALID_CAMERA_PASSWORD_FORMAT);
            return;
        } else if (!oldUsername.equals(getDefaultUsername())) {
            listener.onCameraFailed(getCameraInfo(), ErrorCode.INVALID_CAMERA_USERNAME_FORMAT);
            return;
        }

        String[] params = new String[3];
        params[0] = getHost() + ":" + getPort();
        if (!params[0].contains("http://")) {
            params[0] = "http://" + params[0];
        }
        // The request logs in with the default username and the old password. The new password is
        // carried only in the Pass parameter.
        params[1] = getDefaultUsername();
        params[2] = oldPassword;
        params[0] = params[0] + "/Set?Func=Admin&Kind=1&ID=" + getDefaultUsername() + "&Pass="
                + encodeParam(newPassword) + "&Mode=3";

        ResponseTask.ResponseTaskCallback callback = new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int httpStatusCode) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onErrorWithBody(int httpStatusCode, byte[] responseBody) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onSuccess(byte[] responseBody) {
                // Success is reported through onCameraFailed with SUCCESSFUL_TASK, so listeners
                // must check the code rather than the method to tell the outcomes apart.
                listener.onCameraFailed(getCameraInfo(), ErrorCode.SUCCESSFUL_TASK);
            }
        };

        new ResponseTask(callback).execute(params);
    }
}
