/*
 * Builds camera stream URLs by plain string concatenation, for live view and for playback from a
 * time. Both methods take the scheme from isHttps, add an audio suffix to the stream type, and
 * append camera, bandwidth, user and session parameters without encoding them.
 */
package com.zenvalin.streamurl;

public class StreamUrlBuilder {

    // Port of the server, so HTTP port or HTTPS port
    public static String buildRecordingUrl(String serverHttpsHost, String port, boolean isAudio, String userIdentifier, String sessionId, String cameraIdentifier, long timestamp, boolean highBandwith, boolean multipartStream, boolean isHttps) {
        // In multipart mode the path is /stream/multipart[audio]/ with no recording segment, so
        // only start_time and include_timestamps set a recording URL apart from a live one.
        String url = (isHttps ? "https" : "http") + "://" + serverHttpsHost + ":" + port;
        String audioPart = isAudio ? "audio" : "";
        String streamApi = "/stream/";
        if(multipartStream) {
            url += streamApi + "multipart" + audioPart + "/";
        } else {
            url += streamApi + "jpeg" + audioPart + "/recording/";
        }

        String aVar = "camera_id=";
        String aVal = cameraIdentifier;
        url += "?" + aVar + aVal;

        String bVar = "bandwidth=";
        // Low bandwidth is sent as the value LowOnMjpegOnly.
        String bVal = highBandwith ? "high" : "LowOnMjpegOnly";
        url += "&" + bVar + bVal;

        url += "&start_time=" + timestamp;

        String uiVar = "user_id=";
        String uiVal = userIdentifier;
        url += "&" + uiVar + uiVal;

        String sVar = "session_id=";
        String sVal = sessionId;
        url += "&" + sVar + sVal;

        url += "&include_timestamps=true";

        return url;
    }

    public static String buildLiveUrl(String serverHost, String port, boolean isAudio, String userIdentifier, String sessionId, String cameraIdentifier, boolean highBandwith, boolean multipartStream, boolean isHttps) {
        String url = (isHttps ? "https" : "http") + "://" + serverHost + ":" + port;
        String audioPart = isAudio ? "audio" : "";

        String streamApi = "/stream/";
        if(multipartStream) {
            url += streamApi + "multipart" + audioPart + "/";
        } else {
            url += streamApi + "jpeg" + audioPart + "/live/";
        }

        String aVar = "camera_id=";
        String aVal = cameraIdentifier;
        url += "?" + aVar + aVal;

        String bVar = "bandwidth=";
        String bVal = highBandwith ? "high" : "LowOnMjpegOnly";
        url += "&" + bVar + bVal;


        String uiVar = "user_id=";
        String uiVal = userIdentifier;
        url += "&" + uiVar + uiVal;

        String sVar = "session_id=";
        String sVal = sessionId;
        url += "&" + sVar + sVal;

        return url;
    }
}
