package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Printer connection over Bluetooth: the serial port profile (RFCOMM) to the device with the given
 * MAC address.
 */
class BluetoothConnection implements Transport.Connection {
	/**
	 * The standard Serial Port Profile service UUID, which the connection is made to.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** App.onActivityResult hands the answer to this request to onEnableBluetoothResult. */
	private static final int BT_CONNECTION_REQUEST = 2000;

	/** Whether the adapter was on after the last enable request. */
	private static boolean enabled = false;

	private String address = null;
	private BluetoothSocket socket = null;

	public BluetoothConnection(String macAddress) {
		address = macAddress;
	}

	/**
	 * Called on the UI thread with the user's answer to the enable request, before the waiting
	 * thread is woken: the adapter is on when the request was granted.
	 */
	static void onEnableBluetoothResult() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		enabled = adapter != null && adapter.isEnabled();
	}

	/**
	 * The default adapter, turned on first if it is off: the system asks the user, and the calling
	 * thread, which must not be the UI thread, waits for the answer. Null when there is no adapter
	 * or it stays off.
	 */
	static BluetoothAdapter enabledAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// When the adapter is already on, the user is not asked.
		if (adapter == null || adapter.isEnabled())
			return adapter;
		// Cleared first, so a true left by an earlier request is not taken as this answer.
		enabled = false;
		// The true argument makes this thread wait. onEnableBluetoothResult sets enabled before
		// the thread is woken, so the next line reads the answer.
		App.launchIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), true, BT_CONNECTION_REQUEST);
		return enabled ? adapter : null;
	}

	/**
	 * Starts a discovery of the devices nearby and cancels it after timeout milliseconds. The
	 * system keeps what it finds; nothing here hands it on.
	 */
	static void startDiscovery(long timeout) throws ConnectionException {
		final BluetoothAdapter adapter = enabledAdapter();
		if (adapter == null)
			throw new ConnectionException("Bluetooth is off", 3);
		adapter.startDiscovery();
		// The cancel is posted to the main looper, so the caller's thread needs no looper. The
		// timeout counts from the start of discovery.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.cancelDiscovery();
			}
		}, timeout);
	}

	@Override
	public boolean connect() {
		BluetoothAdapter adapter = enabledAdapter();
		if (adapter == null)
			return false;
		// A running discovery slows the connection down.
		adapter.cancelDiscovery();
		try {
			// If connect throws, socket keeps the unconnected socket, and disconnect closes it.
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return true;
		} catch (IOException | IllegalArgumentException e) {
			// As over TCP, any failure, a malformed address included, is reported as false.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void disconnect() throws ConnectionException {
		try {
			// Disconnect before connect, or a second time, does nothing.
			if (socket == null)
				return;
			socket.close();
			// Cleared only after a close succeeds. After a failed close the socket stays set, so a
			// later disconnect tries again.
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Closing connection error", 6);
		}
	}

	@Override
	public OutputStream getOutputStream() throws ConnectionException {
		try {
			// Only valid after connect has assigned the socket.
			return socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting OutputStream", 3);
		}
	}

	@Override
	public InputStream getInputStream() throws ConnectionException {
		try {
			return socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting InputStream", 3);
		}
	}
}
