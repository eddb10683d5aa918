package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer transport: a connection to one printer over TCP or Bluetooth. It keeps the last
 * connection to a printer.
 */
class Transport {

	interface Connection {
		boolean connect();

		void disconnect() throws ConnectionException;

		OutputStream getOutputStream() throws ConnectionException;

		InputStream getInputStream() throws ConnectionException;
	}

	/** portType values: the address is host[:port] for TCP, a MAC address for Bluetooth. */
	static final int PORT_TCP = 0;
	static final int PORT_BLUETOOTH = 1;
	/** The raw printing port, used when the address names none. */
	static final int DEFAULT_TCP_PORT = 9100;

	private static Connection connection = null;

	/**
	 * Closes the last connection and opens a new one; false for an unknown port type or when the
	 * printer cannot be reached. deviceInfo and timeout are not used: SocketConnection has its own
	 * ten-second timeout.
	 */
	static boolean connect(String deviceInfo, String deviceMACAddressTCPIP, int portType, int timeout) {
		try {
			// The old connection is dropped even when the new one then fails, so a failed connect
			// leaves nothing connected. A close error is only logged.
			disconnect();
		} catch (PrinterException e) {
			e.printStackTrace();
		}
		Connection next;
		if (portType == PORT_TCP) {
			int colon = deviceMACAddressTCPIP.lastIndexOf(':');
			if (colon < 0)
				next = new SocketConnection(deviceMACAddressTCPIP, DEFAULT_TCP_PORT);
			else
				next = new SocketConnection(deviceMACAddressTCPIP.substring(0, colon),
						Integer.parseInt(deviceMACAddressTCPIP.substring(colon + 1)));
		} else if (portType == PORT_BLUETOOTH) {
			next = new BluetoothConnection(deviceMACAddressTCPIP);
		} else {
			return false;
		}
		if (!next.connect())
			return false;
		// Set only after a successful connect, so every failure path leaves connection null.
		connection = next;
		return true;
	}

	/** Does nothing when nothing is connected. */
	static void disconnect() throws PrinterException {
		if (connection == null)
			return;
		Connection last = connection;
		// Cleared before closing, so a close that throws still leaves nothing connected.
		connection = null;
		last.disconnect();
	}

	/** Printers are found over Bluetooth only; timeout is in milliseconds. */
	static void startSearching(long timeout) throws PrinterException {
		BluetoothConnection.startDiscovery(timeout);
	}

	/** Null when nothing is connected, which the drivers report as code 4. */
	static OutputStream getOutputStream() throws PrinterException {
		return connection == null ? null : connection.getOutputStream();
	}

	static InputStream getInputStream() throws PrinterException {
		return connection == null ? null : connection.getInputStream();
	}
}
