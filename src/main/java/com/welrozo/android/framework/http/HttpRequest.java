/*
 * Builds and runs one HTTP call through OkHttp, with optional disk caching. execute first asks the
 * DiskCache for a fresh entry. On a miss it builds a Request from url, headers, method and body,
 * runs it synchronously, wraps the result in a Response, and fills the body either through the
 * cache's put or by reading the stream. On an IOException it can fall back to a cached entry of
 * any age. The Call is kept so cancel can abort it.
 */
package com.welrozo.android.framework.http;

import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.ResourceUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST, HEAD, PUT, DELETE, OPTIONS, TRACE, CONNECT
	}

	private String url = "";
	private HttpMethod method = HttpMethod.GET;
	private HashMap<String, String> headers = new HashMap<String, String>();
	private boolean useStaleOnError = false;
	private boolean useCache = false;
	/**
	 * Zero or a negative value turns off the age check in getCachedResponse.
	 */
	private long cacheMaxAge = -1;
	private RequestBody body;
	private Call call;
	private DiskCache cache;
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	private Request request;
	

	public HttpRequest(String url) {
		LogUtils.warn(url);
		this.url = url;
	}
	
	public HttpRequest(String url, int timeout) {
		LogUtils.warn(url);
		this.url = url;
		connectTimeout = timeout;
		readTimeout = timeout;
	}

	/**
	 * Decodes with the platform default charset. If reading fails, it returns whatever text was
	 * read before the failure.
	 */
	private String readStream(InputStream inputStream) {
		int count;
		char data[] = new char[1024];
		StringBuffer dataString = new StringBuffer();

		try {
			InputStream skippingStream = new ResourceUtils.SkippingInputStream(inputStream);
			InputStreamReader reader = new InputStreamReader(skippingStream);

			while ((count = reader.read(data)) > 0) {
				dataString.append(data, 0, count);
			}

			if (skippingStream != null) {
				skippingStream.close();
			}

			inputStream.close();

		} catch (Exception e) {
			LogUtils.warnWithCause("Failed adding to cache: ", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				LogUtils.warnWithCause("Failed adding to cache: ", e);
			}
		}

		return dataString.toString();
	}

	/**
	 * Returns null unless useCache is set and a cache is present and enabled.
	 */
	private Response getCachedResponse() {

		Response cachedResponse = null;

		if (useCache && cache != null && cache.isEnabled()) {
			cachedResponse = cache.get(url);

			if (cachedResponse != null) {

				// Entries older than cacheMaxAge are ignored
				GregorianCalendar calendar = new GregorianCalendar();
				long age = calendar.getTimeInMillis() - cachedResponse.getTimestamp();
				// Example: cacheMaxAge 60000 and an entry 90000 ms old gives 60000 - 90000 < 0, so
				// the entry is dropped. With cacheMaxAge -1, an entry of any age is kept.
				boolean ageError = cacheMaxAge > 0 && (cacheMaxAge - age) < 0;

				if (ageError) {
					cachedResponse = null;
				}
			}
		}
		return cachedResponse;
	}

	public Response execute(OkHttpClient client) {

		// A cache hit returns right away and never reaches the network.
		Response response = getCachedResponse();

		if (response == null) {

			Request.Builder builder = new Request.Builder();
			builder.url(url);

			// Add headers to request
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.addHeader(entry.getKey(), entry.getValue());
			}

			// Set request method
			switch(method) {
			case GET:
				builder.get();
				break;

			case POST:
				// A POST or PUT without a body leaves the builder at OkHttp's default method, GET.
				if (body != null) {
					builder.post(body);
				}
				break;

			case PUT:
				if (body != null) {
					builder.put(body);
				}
				break;

			case DELETE:
				builder.delete();
				break;

			// HEAD, OPTIONS, TRACE and CONNECT land here, so execute can return null.
			default:
				LogUtils.error("Unsupported method");
				return null;
			}

			request = builder.build();
			
			// Stored so cancel() can abort the call from another thread.
			call = client.newCall(request);

			try {
				// Blocks until the response arrives, so execute must run off the main thread.
				// Non-2xx statuses do not throw; only I/O failures reach the catch.
				okhttp3.Response inputStream = call.execute();
				response = new Response(inputStream);

				if (cache != null && cache.isEnabled()) {
					// When the cache is enabled, put both stores the response and sets its body.
					// useCache only controls reads.
					cache.put(url, response, inputStream.body().byteStream());
				} else {
					response.setBody(readStream(inputStream.body().byteStream()));
				}

			} catch (IOException e) {
				LogUtils.warnWithCause("Internet connection failed:", e);
				
				if (useStaleOnError && cache != null && cache.isEnabled()) {
					
					// Goes to the cache directly, without the cacheMaxAge check.
					response = cache.get(url);
					
					if (response == null) {
						
						// Response(null) keeps code -1 and successful false; only the message
						// tells why.
						response = new Response(null);
						response.setMessage("No Internet connection and no cached version.");
					} 
				} else {
					response = new Response(null);
					response.setMessage("No Internet connection and no cached version.");
				}
			}
		}
		
		return response;
	}
	
	public void cancel() {
		if (call != null) {
			call.cancel();
		}
	}
}
