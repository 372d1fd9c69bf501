package com.ralsarex.netmsg.server;

/**
 * Callback implementation that calls the base handler first and then reads each decoded field.
 * Fields absent from the packet come back as null or zero.
 */
public class ReceiveMsgImpl extends ReceiveMsg {
	public void getUpMsg(UpMsgBean upmsgbean) {
		super.getUpMsg(upmsgbean);
		String sequenceId = upmsgbean.getSequenceId();

		String sendnum = upmsgbean.getSendNum();

		String receivenum = upmsgbean.getReceiveNum();

		String msgrectime = upmsgbean.getMsgRecTime();

		String msgcontent = upmsgbean.getMsgContent();

	}

	/**
	 * The error status arrives on the wire as a raw int, not as text.
	 */
	public void getReturnMsg(ReturnMsgBean returnmsgbean) {
		super.getReturnMsg(returnmsgbean);
		String sequenceId = returnmsgbean.getSequenceId();

		String msgId = returnmsgbean.getMsgId();

		String sendNum = returnmsgbean.getSendNum();

		String receiveNum = returnmsgbean.getReceiveNum();

		String submitTime = returnmsgbean.getSubmitTime();

		String sendTime = returnmsgbean.getSendTime();

		String msgStatus = returnmsgbean.getMsgStatus();

		int msgErrStatus = returnmsgbean.getMsgErrStatus();

	}

	/**
	 * The sequence id is already zero-padded to 9 digits by the parser.
	 */
	public void getAnswer(AnswerBean answerbean) {
		super.getAnswer(answerbean);
		String seqId = answerbean.getSeqId();
		int status = answerbean.getStatus();
		String msgId = answerbean.getMsgId();

	}
}
