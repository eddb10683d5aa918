package com.e1c.mobile;

/**
 * Printer connection over Bluetooth.
 */
class BluetoothConnection {

	static void onEnableBluetoothResult() {
	}
}
