/*
 * Opens a plain TCP socket to the URI's host, wraps its input in an RtspInputStream and its output
 * in a buffered stream, writes requests as bytes and closes both on disconnect. The constructor
 * only stores the URI, so open must run before send or any read. A URI without a port, for which
 * getPort returns -1, falls back to 554.
 */
package com.talmefen.client;

import com.zenvalin.logging.Logger;
import com.talmefen.io.RtspInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * The class implements simple RTSP connection that uses standard Java sockets.
 */
public class SocketConnection extends RtspConnection {

	private static final String TAG = Logger.tagOf(SocketConnection.class);

	private Socket socket;
	protected BufferedOutputStream output;

	public SocketConnection(URI uri) {
		this.uri = uri;

		if (this.uri.getPort() == -1) {
			Logger.debug(TAG, "camera URL has no port specified: " +  getUri().getHost() + getUri().getPath() + " port:" + getUri().getPort());
		}	
	}

	@Override
	public void open() throws IOException {
		this.beginConnect();
		int port = this.uri.getPort();
		
		if (port == -1) {
		    port = 554;
		}
		
		Logger.debug(TAG, "Open socket -> " + getUri().getHost() + ":"+port);
		socket = new Socket(getUri().getHost(),  port);
		
		Logger.debug(TAG, "Open input");
		input = new RtspInputStream(socket.getInputStream());
		
		Logger.debug(TAG, "Open output");
		output = new BufferedOutputStream(socket.getOutputStream());
		
		Logger.debug(TAG, "Done");
	}

	@Override
	public void send(String str) throws IOException {
		BufferedOutputStream out = output;
		if (out != null) {
			// The field is read again inside the lock, so the write is skipped when disconnect has
			// cleared it after the local copy was taken.
			synchronized (out) {
				if (output != null) {
					out.write(str.getBytes());
					out.flush();
				}
			}
		} else {
			// A send on a closed or unopened connection only logs, and no exception reaches the
			// caller.
			Logger.debug(TAG, "Trying to send message while the connection is closed.");
		}
	}

	@Override
	public void describe() throws IOException {
		throw new IOException("Unsupported for this connection");
	}

	/**
	 * Closes the output stream and the socket.
	 */
	@Override
	public void disconnect() {
		if(output != null){
			try{
				// The fields are nulled so that a repeated disconnect does nothing and send sees
				// the connection as closed; errors from close are ignored.
				output.close(); output = null;
			} catch(Exception e){				
			}
		}
		if(socket != null){
			try{
				socket.close(); socket = null;
			} catch(Exception e){				
			}
		}
	}

}
