/*
 * Schedules HeartBeatTask for one socket on a new daemon Timer per call, so calling it twice on
 * the same socket doubles the runs.
 */
package com.ralsarex.netmsg;

import java.net.Socket;
import java.util.Timer;

/**
 * 启动心跳定时器：立即发送一次，之后每 30 秒一次
 */
public class HeartBeatInit {

	private static final long PERIOD = 30000;

	public void initHeartBeatTask(Socket socket) {
		// 守护线程的定时器，客户端关闭后不妨碍程序退出
		new Timer(true).schedule(new HeartBeatTask(socket), 0, PERIOD);
	}
}
