package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.util.Log;

import b.u;
import b.x;
import b.y;
import b.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps requests to one fixed URL. Entries in params are sent as request headers, not as query
 * parameters.
 */
public class HttpClient {

    private static final String logTag = HttpClient.class.getSimpleName();
    private b.e call;
    private String url = "";
    private int timeoutMs = 30000;
    private static final HttpMethod defaultMethod = HttpMethod.GET;
    private HttpMethod method = HttpMethod.GET;
    private Map<String, String> params = new HashMap<String, String>();
    private y body = null;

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

    public HttpResponse execute(u okclient) throws IOException {
        x.a_2 builder = new x.a_2();

        builder.a(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.b(entry.getKey(), entry.getValue());
        }

        // Only GET, POST, PUT and DELETE are handled. Any other method returns null without
        // sending anything.
        switch (method) {
            case GET:
                builder.a();
                break;
            case POST:
                if(body != null){
                    builder.a(body);
                }
                break;
            case PUT:
                if(body != null){
                    builder.c(body);
                }
                break;
            case DELETE:
                if(body != null){
                    builder.b();
                }
                break;
            default:
                Log.e(logTag, "Unsupported method!");
                return null;
        }

        // The call is kept in a field and replaces any earlier call from this instance.
        call = okclient.a(builder.c());
        z res = call.a();
        return new HttpResponse(res);
    }
}
