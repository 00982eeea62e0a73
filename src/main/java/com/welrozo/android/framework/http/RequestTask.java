/*
 * Runs one HttpRequest on an AsyncTask background thread and reports to registered listeners.
 * onResponse fires on the background thread as soon as execute returns. onComplete fires on the UI
 * thread through onPostExecute. Both are skipped once the task is cancelled.
 */
package com.welrozo.android.framework.http;

import android.os.AsyncTask;
import android.os.StrictMode;

import okhttp3.OkHttpClient;

import java.util.ArrayList;

public class RequestTask extends AsyncTask<Void, Void, Response> {

	private HttpRequest request;
	private ArrayList<Listener> listeners;
	private OkHttpClient client;

	public RequestTask(HttpRequest request, OkHttpClient client) {
		listeners = new ArrayList<Listener>();

		configure(request, null, client);
	}
	
	private void configure(HttpRequest request, Listener listener, OkHttpClient client) {
		this.request = request;
		this.client = client;

		addListener(listener);
	}

	/**
	 * Ignores null and listeners already registered, and returns this so calls can be chained.
	 */
	public RequestTask addListener(Listener listener) {

		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
		return this;
	}

	/**
	 * The Void varargs are ignored; the request comes from the field set in the constructor.
	 */
	protected Response performRequest(Void... request) {

		Response res = this.request.execute(client);

		if (isCancelled() == false) {
			for (Listener listener : listeners){
				listener.onResponse(res);
			}
		}
		return res;
	}

	/**
	 * Runs on the UI thread; result may be null for an unsupported method.
	 */
	protected void notifyFinished(Response result) {

		if (isCancelled() == false) {
			for (Listener listener : listeners) {
				listener.onComplete(result);
			}
		} 
	}

	@Override
	protected Response doInBackground(Void... request) {
		return performRequest(request);
	}

	/**
	 * Aborts the OkHttp call but does not set the AsyncTask's cancelled flag, so listeners can
	 * still be notified.
	 */
	public void cancelRequest() {
		// Turns off StrictMode checks for the calling thread before the cancel call below. The
		// policy remains in effect for that thread afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		if(this.request != null){
			this.request.cancel();
		}
	}

	@Override
	protected void onPostExecute(Response result) {
		notifyFinished(result);
	}

	public interface Listener {
		public void onResponse(Response response);
		public void onComplete(Response response);
	}
}
