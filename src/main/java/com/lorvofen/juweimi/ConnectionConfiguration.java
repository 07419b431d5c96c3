package com.lorvofen.juweimi;

/**
 * Where and how a {@link Connection} connects: host and port of the server, the service name
 * (domain) the stream is opened to, and three switches.
 */
public class ConnectionConfiguration {

    /**
     * The host is resolved with DNSUtil at connect. The service name, not the host, goes in the
     * stream's to attribute.
     */
    private final String host;
    private final int port;
    private final String serviceName;
    /**
     * Defaults: log in again after a lost link, announce presence, and log no packets.
     */
    private boolean reconnectionAllowed = true;
    private boolean sendPresence = true;
    private boolean debuggerEnabled = false;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** Whether a link lost after login is logged in again at once with the same account. */
    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    /**
     * Read only when a link is lost, so a change applies to the next loss.
     */
    public void setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
    }

    /** Whether login announces the user as available. */
    public boolean isSendPresence() {
        return sendPresence;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    /** Whether every packet sent and received is logged. */
    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }
}
