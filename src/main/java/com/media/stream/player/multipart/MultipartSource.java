/*
 * Streams media from a URL as a multipart HTTP response and hands out frames read by a
 * MultipartParser. connect sends the request and wraps the response body in a parser with a fixed
 * boundary, so it must run before readFrame. seek ignores its argument and reconnects, and close
 * cancels the call, closes the parser and evicts pooled connections. Timestamps come from an
 * optional RecordingSink.
 */
package com.media.stream.player.multipart;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.zenvalin.logging.Logger;
import com.media.frame.MediaFrame;
import com.media.frame.codec.h264.H264Frame;
import com.media.frame.codec.mjpeg.MjpegFrame;
import com.stream.player.MediaSource;
import com.quavadex.stream.codec.AudioFormat;
import com.e.c.a.b.alaw.AlawConfig;
import com.e.c.a.b.alaw.AlawFrame;
import com.e.c.a.b.player.impl.RecordingSink;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class MultipartSource implements MediaSource {

	private static final String TAG = Logger.tagOf(MultipartSource.class);
	private final String url;
	private Call call;
	private OkHttpClient httpClient;
	private RecordingSink clock;
	private MultipartParser parser;
	private int bufferSize = 8000, bufferCount = 1;

	/**
	 * A-law audio format built from the 8000 and 1 set above.
	 */
	private AudioFormat audioInfo = new AlawConfig(bufferSize, bufferCount);

	public MultipartSource(String url) {
		this.url = url;

		// The connect, write and read timeouts are each 60 seconds.
		httpClient = new OkHttpClient.Builder()	.connectTimeout(60000L, TimeUnit.MILLISECONDS)
						.writeTimeout(60000L, TimeUnit.MILLISECONDS)
						.readTimeout(60000L, TimeUnit.MILLISECONDS)
						.build();

	}

	public MultipartSource(String url, RecordingSink clock) {
		this(url);
		this.clock = clock;
	}

	private boolean isFrameObject(Object frame) {
		return frame instanceof MjpegFrame
				|| frame instanceof H264Frame
				|| frame instanceof AlawFrame;
	}

	@Override
	public MediaFrame readFrame() throws IOException {
		Object nextObject = parser.readNextObject();
		// Text, raw bytes and any other non-frame part come back as null rather than as a frame.
		return nextObject != null && isFrameObject(nextObject) ? (MediaFrame) nextObject : null;
	}

	@Override
	public void seek(double seconds) throws IOException {
		if (call != null) {
			call.cancel();
		}
		if (parser != null) {
			parser.close();
		}
		connect();
	}

	@Override
	public void close() {
		Logger.info(TAG, "disconnect: Disconnecting MultipartController");
		if (call != null) {
			call.cancel();
		}

		if (parser != null) {
			parser.close();
		}

		// Closing the parser drops only this stream; evicting the pool also shuts the idle
		// connections.
		httpClient.connectionPool().evictAll();
	}

	@Override
	public long getTimestamp() {
		// Elapsed time since the sink's start, or 0 when no sink was given.
		return clock == null ? 0 : clock.getCurrentTime() - clock.getStartTime();
	}

	@Override
	public AudioFormat getAudioInfo() {
		return audioInfo;
	}


	public void connect() throws IOException {
		call = httpClient.newCall(new Request.Builder()
									.url(this.url)
									.build());
		InputStream stream = call.execute().body().byteStream();
		// Parts are split on the fixed boundary "myboundary", which becomes "--myboundary", and
		// reads block.
		parser = new MultipartParser(stream, "myboundary");
	}

}
