package com.talmefen.client;

import com.e.c.a.camera.CameraBrand;
import com.teldalio.client.core.transport.rtp.RtpChannel;
import com.quavadex.error.StreamException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * This class implements PLAY-specific RTSP connection with the device. The
 * data can be received from the individual tracks via the {@link RtpChannel}
 * class.
 */
public class RtspPlayConnection extends RtspConnection2 {
	/**
	 * Creates an instance of {@link RtspPlayConnection}.
	 * 
	 * @param connection
	 *            a connection that supports RTSP
	 */
	public RtspPlayConnection(RtspConnection connection, int width, int height, boolean recorded, boolean isCalibrated, boolean supportM3D,
			CameraBrand brand, String model) throws StreamException, IOException {

		super(connection, width, height, recorded, isCalibrated, false, supportM3D, brand, model);

	}

	/**
	 * Sets the tracks play direction. Sends the PLAY command with the given
	 * scale after that.
	 * 
	 * @param scale
	 *            the play scale; positive values play forward
	 * @throws IOException
	 * @throws TimeoutException
	 */
	@Override
	public void seek(double scale) throws IOException, TimeoutException {
		for (RtpChannel channel : activeTracks) {
			channel.setDirection(scale > 0.0);
		}
		this.sendRtspRequest("PLAY", String.format(Locale.US, "Scale: %.3f", scale), null, activeTracks.get(0), true);
	}

	@Override
	protected void onTrackSetup(RtpChannel channel) {
		if (this.getStartTimestamp() >= 0) {
			channel.setStartTime(this.getStartTimestamp());
		}
	}

	/**
	 * Sends the PLAY command to the camera.
	 * 
	 * @throws IOException
	 * @throws TimeoutException
	 */
	@Override
	public void startStreaming() throws IOException, TimeoutException {
		this.checkResponseOk(this.sendRtspRequest("PLAY", null, null, activeTracks.get(0), false));
	}
	
}
