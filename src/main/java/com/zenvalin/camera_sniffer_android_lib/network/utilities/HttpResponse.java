package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.util.Log;

import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * Holds the whole body in memory. The response is closed in the constructor, so nothing stays open
 * afterwards.
 */
public class HttpResponse implements Serializable {

    private static final String logTag = HttpResponse.class.getSimpleName();

    private byte[] body;
    private int code = -1;
    private String contentType;
    private long contentLength = -1;
    private boolean cached = false;
    private boolean bodyRead = false;

    /**
     * A null response leaves code at -1 and body null. If reading fails, fields already read are
     * kept and cached stays false.
     */
    public HttpResponse(Response response) {
        if(response != null) {
            try {
                code = response.code();
                contentType = response.header("Content-Type");
                body = response.body().bytes();
                this.setCached(response.isSuccessful());
            } catch (IOException e) {
                Log.e(HttpResponse.logTag, "Can't get response", e);
            }
            response.body().close();
        }
    }

    /**
     * Decodes the body as US-ASCII and joins lines with the line breaks dropped, so "<a>\n<b/>"
     * becomes "<a><b/>".
     */
    public String readText() throws IOException {
        StringBuilder buf = new StringBuilder();

        InputStream inStream = new ByteArrayInputStream(body);
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "US-ASCII"));

        for (String line = in.readLine(); line != null; line = in.readLine()) {
            buf.append(line);
        }

        return buf.toString();
    }

    public void setCached(boolean c) {
        cached = c;
    }

    public boolean isCached() {
        return cached;
    }
}
