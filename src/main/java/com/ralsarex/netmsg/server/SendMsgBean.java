/*
 * Holds one outgoing message as it is kept in the send pool under its sequence number, with the
 * fields SendThread writes into each record and a count of how many times it has been sent.
 */
package com.ralsarex.netmsg.server;

public class SendMsgBean {  

	public SendMsgBean(){
		
	}
	
	/**
	 * Retry count that marks a message to be sent only once: SendThread removes it from the pool
	 * before sending it and never increments its count.
	 */
	public static final int NOT_RETRY = -1;
	
	private int sequenceId;
    private String extSendNum;
    private String receiveNum;
    private String msgRecTime;
    private String msgContent;
    private int isNeedReport;
    public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
    
    public int getRetryCount() {
		return retryCount;
	}

    private int retryCount = 0;
    
	public int getSequenceId() {
		return sequenceId;
	}
	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getExtSendNum() {
		return extSendNum;
	}
	public void setExtSendNum(String extSendNum) {
		this.extSendNum = extSendNum;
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
	public int getIsNeedReport() {
		return isNeedReport;
	}
	public void setIsNeedReport(int isNeedReport) {
		this.isNeedReport = isNeedReport;
	}	  
}
