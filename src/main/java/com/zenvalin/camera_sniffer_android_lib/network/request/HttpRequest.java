package com.zenvalin.camera_sniffer_android_lib.network.request;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.OkHttpClient;

import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.HttpClient;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.HttpResponse;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.XmlParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The fetch starts as soon as an instance is constructed. The outcome comes back through the
 * callback on the main thread.
 */
public class HttpRequest {

    private HttpClient client;
    /**
     * This field is static, so a timeout given to the second constructor also applies to every
     * later request made with the first one.
     */
    public static int timeoutMs = 30000;
    public HttpRequestCallback callback;

    private ApiResult response;

    public HttpRequest(HttpRequestCallback callback, String host, String port, String apiLocation, String action, Map<String, String> params){
        this.callback = callback;

        String url = "https://" + host + ":" + port + "/" + apiLocation + action + buildQuery(params);
        new HttpFetchTask().execute(url);
    }

    public HttpRequest(HttpRequestCallback callback, String host, String port, String apiLocation, String action, Map<String, String> params, int timeoutMs){
        this.timeoutMs = timeoutMs;
        this.callback = callback;

        String endpoint = "https://" + host + ":" + port + "/" + apiLocation + action;
        String url = endpoint + buildQuery(params);
        // The query may carry a session id, so only the endpoint is logged
        Log.i(HttpRequest.class.getSimpleName(), String.format("Requested url %s", endpoint));
        new HttpFetchTask().execute(url);
    }

    /**
     * Each call builds a new builder and a new trust setup, and nothing is shared between
     * requests.
     */
    public static OkHttpClient.Builder createClient(int timeoutMs){

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        // This class is loaded by name through reflection. If it cannot be created, the list stays
        // empty and the failure is only logged.
        String trustManagerClass = "com.zenvalin.camera_sniffer_android_lib.network.utilities.RealX509TrustManager";

        builder.hostnameVerifier(hostnameVerifier);

        Log.i("EasySSLSocketFactory", "Choosen trustmanager is " + trustManagerClass);
        List<TrustManager> tms = new ArrayList<TrustManager>();

        try {
            Class<?> tmclazz = Class.forName(trustManagerClass);
            Constructor<?> tmConstructor = tmclazz.getConstructor();
            Object truster = tmConstructor.newInstance();
            tms.add((TrustManager) truster);
        } catch (Exception e) {
            Log.e(HttpRequest.class.getSimpleName(), "Could not instantiate TrustManager!!!", e);
        }

        // If the context cannot be set up, the socket factory step is skipped and the failure is
        // only logged.
        try {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null,
                    tms.toArray(new TrustManager[tms.size()]),
                    new SecureRandom()
            );

            builder.sslSocketFactory(sslcontext.getSocketFactory());

        } catch (NoSuchAlgorithmException e1) {
            Log.e(HttpRequest.class.getSimpleName(), "Could not instantiate SSL Context", e1);
        } catch (KeyManagementException e) {
            Log.e(HttpRequest.class.getSimpleName(), "Could not instantiate SSL Context", e);
        }

        return builder;
    }

    private class HttpFetchTask extends AsyncTask<String, Void, String> {

        Exception error = null;

        /**
         * Runs on the background thread and always returns an empty string. The parsed result goes
         * to the outer response field and any failure to error. When isCached() is false, neither
         * is set, so handleResult reports success with a null response.
         */
        protected String fetch(String... args){

            client = new HttpClient(args[0]);

            try {
                HttpResponse res = client.execute(buildCall(timeoutMs));
                if(res.isCached()){
                    try{
                        // A cancelled task skips parsing, which leaves response unset.
                        if(!isCancelled()){
                            String resStr = res.readText();
                            Log.d("SendRequestServer", "Content: " + resStr);
                            XmlParser parser = new XmlParser();
                            response = new ApiResult(parser.parse(resStr));
                        }
                    } catch(Exception ex){
                        error = ex;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                error = e;
            }

            return new String();
        }

        /**
         * Runs on the main thread. A recorded error takes precedence over any parsed response.
         */
        protected void handleResult(String result){
            if(error != null){
                Log.e("SendRequestServer", "Failed to handle server: " + error.toString());
                error = null;
                if(callback != null){
                    callback.onError();
                }
            } else {
                if(callback != null){
                    callback.onSuccess(response);
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return this.fetch(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            this.handleResult(s);
        }
    }

    private OkHttpClient buildCall(int timeoutMs){
        return createClient(timeoutMs).build();
    }

    /**
     * Returns "" for null or empty params, and otherwise "?k1=v1&k2=v2". The pair order follows
     * the map's iteration order, which a HashMap leaves unspecified.
     */
    private static String buildQuery(Map<String, String> params){

        StringBuilder query = new StringBuilder();
        int index = 0;

        // Encode params
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(encodeParam(index == 0, entry.getKey(), entry.getValue()));
                index++;
            }
        }

        return query.toString();
    }

    /**
     * Keys are not encoded. If encoding throws, the value is left out and the result is "key=".
     * For example, "a b" encodes to "a+b" and comes back as "a%20b". A literal '+' in a value is
     * already %2B, so it is unaffected.
     */
    private static String encodeParam(boolean first, String key, String value){

        StringBuilder param = new StringBuilder();

        param.append(first ? "?" : "&");
        param.append(key);
        param.append("=");

        try {
            param.append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            Log.w("SendRequestServer", "Failed to encode value: "+value, e);
        }

        // URLEncoder writes spaces as '+', use %20 instead
        return param.toString().replaceAll("[+]", "%20");
    }

    public interface HttpRequestCallback {
        void onSuccess(ApiResult result);
        void onError();
    }
}
