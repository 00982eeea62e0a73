/*
 * Caches HTTP responses on disk, keyed by the MD5 of the URL. put copies the body stream into a
 * "<key>.file" and serializes the Response, now holding the body text and a timestamp, into
 * "<key>.object"; get reads that object back. HttpRequest calls get before going to the network
 * and put after a call succeeds. put does nothing while enabled is false.
 */
package com.welrozo.android.framework.http;

import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

public class DiskCache {

	private File directory;
	private boolean enabled;
	
	/**
	 * Returns null when there is no object file or when deserializing it throws; a failure is only
	 * logged.
	 */
	public Response get(String url) {

		String key = ResourceUtils.md5(url);
		
		File cachedResponse = new File(directory, key + ".object");
		Response response = null;
		
		if (cachedResponse != null && cachedResponse.exists()) {
			try {
				response = (Response)ResourceUtils.deserializeObject(cachedResponse);
			} catch (Exception e) {
				LogUtils.warn("Failed to deserialize response");
			}
		}
		return response;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Reads the whole body into memory and into the .file, then closes inputStream, so the caller
	 * must not read it again. Returns false only when the copy throws.
	 */
	public boolean put(String url, Response response, InputStream inputStream) {

		boolean cached = false;

		if (enabled) {
			int count;
			byte data[] = new byte[1024];
			StringBuffer dataString = new StringBuffer();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String key = ResourceUtils.md5(url);

			if (inputStream != null) {
				InputStream skippingStream = null;
				FileOutputStream output = null;
				try {

					skippingStream = new ResourceUtils.SkippingInputStream(inputStream);

					output = new FileOutputStream(new File(directory, key + ".file"));

					while ((count = skippingStream.read(data)) > 0) {
						// The body string is decoded once from all bytes read, matching the .file
						// copy.
						body.write(data, 0, count);
						output.write(data, 0, count);
					}
					// ByteArrayOutputStream.toString() decodes with the platform default charset.
					dataString.append(body.toString());
					output.flush();
					output.close();

					if (skippingStream != null) {
						skippingStream.close();
					}

					inputStream.close();

				} catch (Exception e) {
					LogUtils.warnWithCause("Failed adding to cache: ", e);
					return false;
				} finally {
					closeQuietly(output);
					closeQuietly(skippingStream);
					closeQuietly(inputStream);
				}

			}

			if (response != null) {
				response.setBody(dataString.toString());
				// Epoch milliseconds; HttpRequest subtracts this from the current time to compare
				// the entry's age with cacheMaxAge.
				response.setTimestamp(new GregorianCalendar().getTimeInMillis());
				response.setFromCache(true);
				
				ResourceUtils.serializeObject(response, new File(directory, key + ".object"));
				
				
				response.setFromCache(false);
			}
			// True whenever enabled and the stream, if any, was copied in full.
			cached = true;
		}

		return cached;
	}

	/**
	 * Used in the finally block so the streams are closed even when the copy throws partway
	 * through; close errors are only logged.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LogUtils.warn("Failed to close stream");
			}
		}
	}
}
