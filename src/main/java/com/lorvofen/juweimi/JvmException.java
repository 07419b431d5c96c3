package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.JvmError;
import com.lorvofen.juweimi.packet.StreamError;

/**
 * A failure of the connection: a refused login or an error reply (with its {@link JvmError}), a
 * stream error sent by the server (with its {@link StreamError}), or a failure of the link.
 */
public class JvmException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * At most one of the two is set, by the constructor used; the message constructors leave both
     * null.
     */
    private JvmError error;
    private StreamError streamError;

    public JvmException(String message) {
        super(message);
    }

    public JvmException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * error must not be null, and its message becomes this exception's message.
     */
    public JvmException(JvmError error) {
        super(error.getMessage());
        this.error = error;
    }

    public JvmException(StreamError streamError) {
        super(streamError.getMessage());
        this.streamError = streamError;
    }

    /** The error the server gave, null when there is none. */
    public JvmError getXMPPError() {
        return error;
    }

    public StreamError getStreamError() {
        return streamError;
    }
}
