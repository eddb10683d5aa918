package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The printer transport facade, under the name PrintToolsImpl calls it by: it keeps the last
 * connection to a printer.
 */
class RotateAnimation2 {

	static boolean connect(String deviceInfo, String deviceMACAddressTCPIP, int portType, int timeout) {
		return false;
	}

	static void disconnect() throws PrinterException {
	}

	static void startSearching(long timeout) throws PrinterException {
	}

	static OutputStream getOutputStream() throws PrinterException {
		return null;
	}

	static InputStream getInputStream() throws PrinterException {
		return null;
	}
}
