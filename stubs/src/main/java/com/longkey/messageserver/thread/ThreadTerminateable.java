/*
 * Stand-in for com.longkey.messageserver.thread.ThreadTerminateable, whose library can't be had
 * here: a thread with a run flag that its loop checks. Only the members this project calls.
 */
package com.longkey.messageserver.thread;

public class ThreadTerminateable extends Thread {

	private volatile boolean runflag;

	public void setRunflag(boolean runflag) {
		this.runflag = runflag;
	}

	public boolean getRunflag() {
		return runflag;
	}
}
