package com.dalvarix.android.model;

/**
 * <p>CameraStreamInfo class.</p>
 *
 */
public class CameraStreamInfo {
	private boolean secure;
	private String host;
	private String port;
	private String user;
	private String password;
	private String path;
	private boolean motion;
	private boolean recording;
	private boolean audioEnabled;
	/**
	 * buildStream sets this to the interval start millis plus the view index.
	 */
	private long timeout;
	/**
	 * <p>Getter for the field <code>host</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * <p>Setter for the field <code>timeout</code>.</p>
	 *
	 * @param timeout a long.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * <p>Parses <code>host</code> and <code>port</code> from an address.</p>
	 *
	 * @param rawAddress a {@link java.lang.String} object.
	 */
	public void setAddress(String rawAddress) {
		String t1 = rawAddress.replaceAll("https://", "");
		t1 = t1.replaceAll("http://","");
		t1 = t1.replaceAll("/","");
		String parts[] = t1.split(":");
		host = parts[0];
		port = parts.length > 1 ? parts[1] : "";
	}
	
	/**
	 * <p>Setter for the field <code>secure</code>.</p>
	 *
	 * @param secure a boolean.
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	/**
	 * <p>Getter for the field <code>port</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getPort() {
		return port;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * <p>Setter for the field <code>motion</code>.</p>
	 *
	 * @param motionEnabled a boolean.
	 */
	public void setMotion(boolean motionEnabled) {
		this.motion = motionEnabled;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * <p>isAudioEnabled.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isAudioEnabled() {
		return audioEnabled;
	}
	
	/**
	 * <p>Getter for the field <code>user</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getUser() {
		return user;		
	}
	
	/**
	 * <p>Setter for the field <code>path</code>.</p>
	 *
	 * @param path a {@link java.lang.String} object.
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * <p>Getter for the field <code>password</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * <p>Getter for the field <code>path</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * <p>isSecure.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * <p>isRecording.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isRecording() {
		return recording;
	}
	
	/**
	 * <p>Getter for the field <code>motion</code>.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isMotion() {
		return motion;
	}
	
	/**
	 * <p>Getter for the field <code>timeout</code>.</p>
	 *
	 * @return a long.
	 */
	public long getTimeout() {
		return timeout;
	}
}
