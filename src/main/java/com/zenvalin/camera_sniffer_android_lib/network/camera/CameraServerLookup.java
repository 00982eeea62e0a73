package com.zenvalin.camera_sniffer_android_lib.network.camera;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;

import java.util.HashMap;

/**
 * Asks the server where a camera is served from and reports the answer through the listener. Each
 * call to lookup sends a new request.
 */
public class CameraServerLookup {

    private String userId;
    private String sessionId;
    private String host;
    private String port;
    private String cameraId;

    public CameraServerCallback listener;

    public CameraServerLookup(String userId, String sessionId, String host, String port, String cameraId, CameraServerCallback listener){
        this.userId = userId;
        this.sessionId = sessionId;
        this.host = host;
        this.port = port;
        this.cameraId = cameraId;
        this.listener = listener;
    }

    /**
     * The listener hears exactly one outcome. onServerFound is called when the reply has a
     * ServerInfo child, and onError otherwise. A missing GlobalIp, HttpsPort or HttpPort value is
     * passed on as null.
     */
    public void lookup(){

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("session_id", sessionId);
        params.put("camera_id", cameraId);

        new HttpRequest(new HttpRequest.HttpRequestCallback(){
            @Override
            public void onSuccess(ApiResult result) {
                if(result != null) {
                    if (result.asNode().findChild("ServerInfo") != null) {
                        String globalIp = result.asNode().findChild("ServerInfo").getChildValue("GlobalIp");
                        String httpsPort = result.asNode().findChild("ServerInfo").getChildValue("HttpsPort");
                        String httpPort = result.asNode().findChild("ServerInfo").getChildValue("HttpPort");

                        // A null listener is allowed, and the result is then dropped.
                        if(listener != null) {
                            listener.onServerFound(globalIp, httpsPort, httpPort);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        }, host, port, "api/camera/", "getCameraServer", params);
    }

    /**
     * Callbacks come from the request task's onPostExecute, so AsyncTask runs them on the main
     * thread.
     */
    public interface CameraServerCallback {
        void onError();
        void onServerFound(String globalIp, String httpsPort, String httpPort);
    }
}
