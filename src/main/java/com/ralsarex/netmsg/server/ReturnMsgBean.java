/*
 * Mutable holder for one status report handed to ReceiveMsg.getReturnMsg; every field is text
 * except msgErrStatus.
 */
package com.ralsarex.netmsg.server;

/**
 * 状态报告
 */
public class ReturnMsgBean {

	private String sequenceId;
	/**
	 * Same value as the msgId of the submit answer for that message; tests pair reports with
	 * answers by it.
	 */
	private String msgId;
	private String sendNum;
	private String receiveNum;
	/**
	 * submitTime and sendTime stay unparsed text.
	 */
	private String submitTime;
	private String sendTime;
	/**
	 * Status as text, such as DELIVRD for a delivered message in the tests.
	 */
	private String msgStatus;
	/**
	 * An int, so it reads 0 when never set.
	 */
	private int msgErrStatus;

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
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

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}

	public int getMsgErrStatus() {
		return msgErrStatus;
	}

	public void setMsgErrStatus(int msgErrStatus) {
		this.msgErrStatus = msgErrStatus;
	}
}
