/*
 * Holds the outcome of one HTTP call in a serializable form so DiskCache can write it to disk. The
 * constructor copies the content type, status message and code from an OkHttp response. The body,
 * timestamp and fromCache flag are set later by HttpRequest and DiskCache.
 */
package com.welrozo.android.framework.http;

import okhttp3.MediaType;

import com.welrozo.android.framework.cache.LogUtils;

import java.io.Serializable;

public class Response implements Serializable{
	
	private String body;
	private String headers;
	private String message;
	/**
	 * -1 means no HTTP response was received.
	 */
	private int code = -1;
	private long timestamp = -1;
	private boolean successful = false;
	private boolean fromCache = false;

	public Response(okhttp3.Response response) {
		// Any exception here is logged and leaves the remaining fields at their defaults.
		try {
			if (response != null) {
				// Only the Content-Type is kept in headers, not the full header set.
				MediaType headers = response.body().contentType();
				if (headers != null) {
					setHeaders(headers.toString());
				}
				setMessage(response.message());
				setCode(response.code());
				// Only exactly 200 counts as success; 201 or 204, for example, leave successful
				// false.
				setSuccessful(response.code() == 200);
			}
		} catch (Exception e) {
			LogUtils.errorWithCause("Can't get http response", e);
		}
		
	}

	public String getBody() {
		return body;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public int getCode() {
		return code;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
