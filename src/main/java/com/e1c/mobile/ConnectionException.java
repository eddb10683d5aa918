package com.e1c.mobile;

/**
 * Printer transport error: 3 for a stream that cannot be had, 6 for a failed close.
 */
class ConnectionException extends PrinterException {

	/**
	 * The code goes to PrinterException unchanged. Callers here pass 3 or 6.
	 */
	ConnectionException(String message, int errorCode) {
		super(message, errorCode);
	}
}
