package com.daltelor.stream.utili;

/**
 * Error object returned by the Graph API or the REST API; code 190 means an expired session.
 */
public class FbError extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 when built without a code.
	 */
	private int errorCode = 0;

	public FbError(String message) {
		super(message);
	}

	public FbError(String message, int code) {
		super(message);
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
