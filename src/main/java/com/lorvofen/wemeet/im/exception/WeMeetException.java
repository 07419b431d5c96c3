/*
 * Checked exception that carries an int code alongside its message. The code stays 0 unless it is
 * taken from a JvmError or passed explicitly, so the message-only and message-with-cause
 * constructors leave it at 0. The constants split into small client-side codes (10 to 13) and
 * HTTP-style status values.
 */
package com.lorvofen.wemeet.im.exception;

import com.lorvofen.juweimi.packet.JvmError;

public class WeMeetException extends Exception {

	public final static int CODE_UNKNOW = 10;
	public final static int CODE_NETWORK_BAD = 11;
	public final static int CODE_PING_TIMEOUT = 12;
	public final static int CODE_ARGMENT_ERROR = 13;

	public static final int CODE_BAD_REQUEST = 400;
	public static final int CODE_NOT_AUTHORIZED = 401;
	public static final int CODE_FORBIDDEN = 403;
	public static final int CODE_REQUEST_TIMEOUT = 408;
	public static final int CODE_CONFLICT = 409;
	public static final int CODE_SERVER_GONE = 302;
	public static final int CODE_SERVER_ERROR = 500;
	public static final int CODE_SERVER_TIMEOUT = 504;
	
	
	
	/**
	 * 0 means no code was supplied; none of the constants use it.
	 */
	private int code = 0;
	private static final long serialVersionUID = 1L;	
	
	public WeMeetException(String message) {
		super(message);
	}

	/**
	 * Takes both the message and the code from the protocol error.
	 */
	public WeMeetException(JvmError error) {
		super(error.getMessage());
		code = error.getCode();
	}
	
	public WeMeetException(String msg, int errorCode) {
		super(msg);
		code = errorCode;
	}

	public WeMeetException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public int getCode() {
		return code;
	}

}
