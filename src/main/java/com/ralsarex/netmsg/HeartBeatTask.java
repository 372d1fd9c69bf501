/*
 * Timer task that on each run builds a HeartBeatPacket for its socket and sends a heartbeat
 * request, cancelling future runs once the socket is closed and printing any IOException.
 */
package com.ralsarex.netmsg;

import java.io.IOException;
import java.net.Socket;
import java.util.TimerTask;

public class HeartBeatTask extends TimerTask {

	private Socket socket;

	public HeartBeatTask(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		HeartBeatPacket heartBeat = new HeartBeatPacket(socket);

		if (socket.isClosed()) {
			this.cancel();
		}
		try {
			heartBeat.heartRequest();
		}
		catch (IOException e) {
			System.out.println("API heart beat error: " + e.getMessage());

		}
	}

}
