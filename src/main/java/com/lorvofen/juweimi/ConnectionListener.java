package com.lorvofen.juweimi;

/**
 * Told when a connection closes: normally, on an error of the link, or on an error the server
 * reported (a stream error such as conflict).
 */
public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    /**
     * Called after the connection has shut down; no reconnect follows.
     */
    void connectionClosedOnServerError(JvmException e);
}
