package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps requests to one fixed URL. Entries in params are sent as request headers, not as query
 * parameters.
 */
public class HttpClient {

    private static final String logTag = HttpClient.class.getSimpleName();
    private okhttp3.Call call;
    private String url = "";
    private int timeoutMs = 30000;
    private static final HttpMethod defaultMethod = HttpMethod.GET;
    private HttpMethod method = HttpMethod.GET;
    private Map<String, String> params = new HashMap<String, String>();
    private RequestBody body = null;

    enum HttpMethod {
        GET, POST, HEAD, PUT, DELETE, OPTIONS, TRACE, CONNECT
    }

    public HttpClient(String url) {
        this(url, 30000);
    }

    public HttpClient(String url, int timeoutMs) {
        this(url, timeoutMs, defaultMethod);
    }

    public HttpClient(String url, int timeoutMs, HttpMethod method) {
        // The query may carry a session id, so it is left out of the log
        String loggedUrl = url != null ? url.split("\\?", 2)[0] : null;
        Log.d(logTag, String.format("Requested %s with method %s and timeout of %d", loggedUrl, method, timeoutMs));
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.method = method;
    }

    public HttpResponse execute(OkHttpClient okclient) throws IOException {
        Request.Builder builder = new Request.Builder();

        builder.url(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        // Only GET, POST, PUT and DELETE are handled. Any other method returns null without
        // sending anything.
        switch (method) {
            case GET:
                builder.get();
                break;
            case POST:
                if(body != null){
                    builder.post(body);
                }
                break;
            case PUT:
                if(body != null){
                    builder.put(body);
                }
                break;
            case DELETE:
                if(body != null){
                    builder.delete();
                }
                break;
            default:
                Log.e(logTag, "Unsupported method!");
                return null;
        }

        // The call is kept in a field and replaces any earlier call from this instance.
        call = okclient.newCall(builder.build());
        Response res = call.execute();
        return new HttpResponse(res);
    }
}
