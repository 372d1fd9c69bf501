/*
 * Stand-in for com.longkey.messageserver.socket.SocketClient, whose library can't be had here: holds
 * the SocketIO of a socket that its owner has already connected.
 */
package com.longkey.messageserver.socket;

import java.net.Socket;

public class SocketClient {

	private final SocketIO socketIO;

	public SocketClient(Socket socket) {
		socketIO = new SocketIO(socket);
	}

	public SocketIO getSocketIO() {
		return socketIO;
	}
}
