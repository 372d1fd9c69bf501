/*
 * Mutable holder for one uplink message handed to ReceiveMsg.getUpMsg, with every field kept as
 * text.
 */
package com.ralsarex.netmsg.server;

/**
 * 上行短信
 */
public class UpMsgBean {

	/**
	 * The client's uplink acknowledgement echoes this value; tests expect it in field 12 of the
	 * ack.
	 */
	private String sequenceId;
	private String sendNum;
	private String receiveNum;
	private String msgRecTime;
	/**
	 * Tests expect mixed Chinese, ASCII and spaces to arrive unchanged.
	 */
	private String msgContent;

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getSendNum() {
		return sendNum;
	}

	public void setSendNum(String sendNum) {
		this.sendNum = sendNum;
	}

	public String getReceiveNum() {
		return receiveNum;
	}

	public void setReceiveNum(String receiveNum) {
		this.receiveNum = receiveNum;
	}

	public String getMsgRecTime() {
		return msgRecTime;
	}

	public void setMsgRecTime(String msgRecTime) {
		this.msgRecTime = msgRecTime;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
}
