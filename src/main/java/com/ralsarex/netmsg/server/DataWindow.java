/*
 * The counter is shared by sender and receiver threads, so every access goes through the object's
 * lock.
 */
package com.ralsarex.netmsg.server;

/**
 * 滑动窗口：统计已发送未应答的短信数。SendThread 每发一条 add()，RecvThread 每收到一个应答 del()
 */
public class DataWindow {

	/** 窗口大小：未应答数少于此值时不等待 */
	private static final int WINDOW_SIZE = 16;

	/** 超出窗口后每多一条增加的等待毫秒数 */
	private static final long SLEEP_STEP = 100;

	private int count = 0;

	public synchronized void add() {
		count++;
	}

	public synchronized void del() {
		if (count > 0) {
			count--;
		}
	}

	/**
	 * SendThread 每条发送后等待的毫秒数
	 */
	public synchronized long getSleepTime() {
		if (count < WINDOW_SIZE) {
			return 0;
		}
		// 16 outstanding gives 100 ms, 17 gives 200, and 20 gives 500.
		return (count - WINDOW_SIZE + 1) * SLEEP_STEP;
	}
}
