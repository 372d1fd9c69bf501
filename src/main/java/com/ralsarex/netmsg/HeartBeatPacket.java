/*
 * Serializes the heartbeat header template as big-endian shorts, ByteBuffer's default order, and
 * writes it straight to the socket, flushing at once.
 */
package com.ralsarex.netmsg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * 心跳请求包，只有 6 字节包头；应答由接收线程读取
 */
public class HeartBeatPacket {

	private Socket socket;

	public HeartBeatPacket(Socket socket) {
		this.socket = socket;
	}

	public void heartRequest() throws IOException {
		// Cloning leaves the shared MsgConst array untouched, since slot 1 gets this packet's
		// length.
		short[] Pattern = MsgConst.NET_HEAD_BODY_HEATBEAT_REQ.clone();
		Pattern[1] = 6;
		ByteBuffer byteBuf = ByteBuffer.allocate(6);
		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		OutputStream output = socket.getOutputStream();
		output.write(byteBuf.array());
		output.flush();
	}
}
