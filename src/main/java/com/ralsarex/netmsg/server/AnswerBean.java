/*
 * Mutable holder handed to ReceiveMsg.getAnswer; tests match seqId as decimal text against sent
 * sequence numbers and expect status 0 on success.
 */
package com.ralsarex.netmsg.server;

/**
 * 短信提交应答
 */
public class AnswerBean {

	private String seqId;
	private int status;
	private String msgId;

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
