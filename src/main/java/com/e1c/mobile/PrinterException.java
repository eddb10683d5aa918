package com.e1c.mobile;

/**
 * Printing error; PrintToolsImpl returns its code to native code, where 0 means success.
 */
class PrinterException extends Exception {

	/**
	 * Passed to native code unchanged, so a code of 0 would read there as success.
	 */
	private final int errorCode;

	PrinterException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	int getErrorCode() {
		return errorCode;
	}
}
