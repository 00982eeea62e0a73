/*
 * Wraps a session node. User and session ids come from its own children, and the server address
 * and ports come from its Server child. Each server getter falls back to the matching
 * CameraManager static value when the Server child or its field is missing; the manager argument
 * is not read.
 */
package com.dalvarix.android.model.account;

import com.dalvarix.android.CameraManager;
import com.welrozo.android.framework.cache.TreeNode;

public class SessionInfo extends TreeNode {
    private final TreeNode server;

    public SessionInfo(final TreeNode sessionInfo) {
        super(sessionInfo);

        this.server = sessionInfo.findChild("Server");
    }

    public String getServerIp(final CameraManager manager) {
        return server == null ? CameraManager.apiHost : server.getChildValueOrDefault("ServerIp", CameraManager.apiHost);
    }

    public boolean isLoggedIn() {
        String sessionId = this.getSessionId();
        String usrId = this.getUserId();

        // Logged in only when SessionId and UserId are both present and non-empty.
        return (sessionId != null ? !sessionId.equals("") : false) && (usrId != null ? !usrId.equals("") : false);
    }

    public String getUserId() {
        return this.getChildValue("UserId");
    }

    public String getHttpPort(final CameraManager manager) {
        return server == null ? CameraManager.httpPort : server.getChildValueOrDefault("HttpPort", CameraManager.httpPort);
    }

    public String getSessionId() {
        return this.getChildValue("SessionId");
    }

    public String getHttpsPort(final CameraManager manager) {
        return server == null ? CameraManager.httpsPort : server.getChildValueOrDefault("HttpsPort", CameraManager.httpsPort);
    }
}
