package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer transport: a connection to one printer over TCP or Bluetooth.
 */
class Transport {

	interface Connection {
		boolean connect();

		void disconnect() throws ConnectionException;

		OutputStream getOutputStream() throws ConnectionException;

		InputStream getInputStream() throws ConnectionException;
	}
}
