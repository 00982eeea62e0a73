package com.zenvalin.camera_sniffer_android_lib.network.request;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot task. args[0] is the URL, and args[1] and args[2] are the credentials, both required
 * to be non-null. Results reach the callback on the main thread.
 */
public class ResponseTask extends AsyncTask<String, Void, String[]> {

    private ResponseTaskCallback callback;

    private byte[] body;
    private Exception error = null;
    private boolean finished = false;

    public ResponseTask(ResponseTaskCallback callback){
        this.callback = callback;
    }

    protected String[] fetch(String... args){
        finished = false;

        // Slot [0] holds the status code as text and starts at "0". Slot [1] holds text, and slots
        // [2] and [3] echo the credentials.
        String[] r = new String[]{
          "0",
          "",
          args[1],
          args[2],
        };

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(30  *1000, TimeUnit.MILLISECONDS)
                    .build();

            Request.Builder builder =
                    new Request.Builder()
                    .addHeader("Accept", "*/*")
                    .addHeader("User-Agent", "CameraManager")
                    .addHeader("Accept-Encoding", "")
                    .url(args[0]);

            Response response;
            // The Authorization header is added only when both credential values are non-empty.
            if(!args[1].equals("") && !args[2].equals("")){
                builder.addHeader("Authorization", Credentials.basic(args[1], args[2]));
            }

            // If this throws an IOException, r[0] stays "0" and deliver calls onError(0).
            response = client.newCall(builder.build()).execute();

            r[0] = String.valueOf(response.code());

            // When this check fails, body keeps its earlier value, which is null on a new task, so
            // onErrorWithBody may receive null.
            if(response.isSuccessful()){
                body = response.body().bytes();
            } else {
                response.body().close();
                r[1] = "";
            }

            response.body().close();
        } catch (IOException e) {
            error = e;
        }

        return r;
    }

    /**
     * Runs on the main thread. Code 200 calls onSuccess, any other code without an exception calls
     * onErrorWithBody, and an exception calls onError.
     */
    protected void deliver(String... args){
        finished = true;
        boolean success = true;
        if(error != null){
            Log.e("SendRequestCamera", "Exception thrown");
            error.printStackTrace();
            success = false;
            error = null;
        } else if(args[0] == null || args[0].equals("")){
            Log.e("SendRequestCamera", "Response was empty");
            success = false;
        }

        if(success && HttpURLConnection.HTTP_OK == Integer.parseInt(args[0])){
            callback.onSuccess(body);
        } else if(success){
            callback.onErrorWithBody(Integer.parseInt(args[0]), body);
        } else{
            callback.onError(Integer.parseInt(args[0]));
        }
    }

    @Override
    protected String[] doInBackground(String... strings) {
        return this.fetch(strings);
    }

    @Override
    protected void onPostExecute(String[] responses) {
        this.deliver(responses);
    }

    public interface ResponseTaskCallback {
        void onSuccess(byte[] response);
        void onError(int errorCode);
        void onErrorWithBody(int errorCode, byte[] errorBody);
    }
}
