/*
 * Checked exception for WeMeet service API errors that carries an integer code; the code stays 0
 * unless it is passed in directly or taken from a JvmError.
 */
package com.lorvofen.wemeet.exception;

import com.lorvofen.juweimi.packet.JvmError;

/**
 * 自定义WeMeet服务API异常
 *
 */
public class WeMeetException extends Exception {
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Codes 10 to 13 are defined only here, while the others reuse HTTP status numbers such as
	 * 400, 401, 409 and 504.
	 */
	public static final int CODE_ARGMENT_ERROR = 13;
	
	public static final int CODE_PING_TIMEOUT = 12;

    public static final int CODE_NETWORK_BAD = 11;
    public static final int CODE_UNKNOW = 10;

    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_NOT_AUTHORIZED = 401;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_REQUEST_TIMEOUT = 408;
    public static final int CODE_CONFLICT = 409;
    public static final int CODE_SERVER_ERROR = 500;
    public static final int CODE_SERVER_GONE = 302;
    public static final int CODE_SERVER_TIMEOUT = 504;


    private int code = 0;

    public WeMeetException(String msg) {
        super(msg);
    }
    
	public WeMeetException(String msg, Throwable e) {
		super(msg, e);
	}

	/**
	 * Both message and code come from the JvmError, so the code can be any value, not only one of
	 * these constants.
	 */
	public WeMeetException(JvmError error) {
		super(error.getErrorMessage());
		code = error.getErrorCode();
	}
    
    
    public WeMeetException(String message, int code) {
        super(message);
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
