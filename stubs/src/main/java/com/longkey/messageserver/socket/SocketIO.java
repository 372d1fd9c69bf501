/*
 * Stand-in for com.longkey.messageserver.socket.SocketIO, whose library can't be had here: reads
 * and writes one connected socket. Only the members this project calls.
 */
package com.longkey.messageserver.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketIO {

	private final Socket socket;

	public SocketIO(Socket socket) {
		this.socket = socket;
	}

	/** Reads what has arrived into data, blocking until something does; returns the count. */
	public int in(byte[] data) throws IOException {
		int n = socket.getInputStream().read(data);
		if (n < 0) {
			throw new IOException("connection closed by peer");
		}
		return n;
	}

	public void out(byte[] data) throws IOException {
		OutputStream output = socket.getOutputStream();
		output.write(data);
		output.flush();
	}

	public boolean isConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
