/*
 * Opens a TCP socket to the host and port given at construction and hands its streams to the
 * transport layer. The stream getters use the socket that connect creates, so connect must run
 * first. disconnect shuts down both directions, closes the socket and drops it. Failures raise
 * ConnectionException with a code (6 for closing, 3 for either stream), but connect reports
 * failure by returning false.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketConnection implements Transport.Connection {
	private String host = null;
	private int port = 0;
	private Socket socket = null;
	
	public SocketConnection(String host,int port){
		this.host = host;
		this.port = port;
	}

	@Override
	public boolean connect()  {
		// 10 * 1000 gives a ten-second limit for the whole connect attempt.
		int timeout = 10*1000; // милисекунды
		InetSocketAddress sockaddr = new InetSocketAddress(host, port);
		socket = new Socket();
		try {
			socket.connect(sockaddr, timeout);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void disconnect() throws ConnectionException  {
        try {
			// A repeated disconnect, or one made before connect, returns here without error.
			if(socket==null)return;
			socket.shutdownInput();
			socket.shutdownOutput();
			socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
			// closed all the same, for example when the peer has reset the connection
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			socket = null;
			throw new ConnectionException("Closing connection error", 6);
		}   
	}
	
	@Override
	public OutputStream getOutputStream() throws ConnectionException{
		OutputStream stream = null;
		try {
			stream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting OutputStream", 3);
		}
        return stream;           
	}

	@Override
	public InputStream getInputStream() throws ConnectionException{
		InputStream stream = null;
		try {
			stream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting InputStream", 3);
		}
        return stream;           
	}
}
