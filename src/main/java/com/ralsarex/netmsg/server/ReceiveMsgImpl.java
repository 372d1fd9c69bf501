/*
 * Subclass of ReceiveMsg that Parse calls with each decoded bean for uplink messages, return
 * messages and submit answers. Each override first runs the superclass handler, then reads every
 * field of its bean into local variables.
 */
package com.ralsarex.netmsg.server;

public class ReceiveMsgImpl extends ReceiveMsg {
	public void getUpMsg(UpMsgBean upMsgBean) {
		super.getUpMsg(upMsgBean);
		String sequenceId = upMsgBean.getSequenceId();

		String sendNum = upMsgBean.getSendNum();

		String receiveNum = upMsgBean.getReceiveNum();

		String msgRecTime = upMsgBean.getMsgRecTime();

		String msgContent = upMsgBean.getMsgContent();

	}

	public void getReturnMsg(ReturnMsgBean returnMsgBean) {
		super.getReturnMsg(returnMsgBean);
		String sequenceId = returnMsgBean.getSequenceId();

		String msgId = returnMsgBean.getMsgId();

		String sendNum = returnMsgBean.getSendNum();

		String receiveNum = returnMsgBean.getReceiveNum();

		String submitTime = returnMsgBean.getSubmitTime();

		String sendTime = returnMsgBean.getSendTime();

		String msgStatus = returnMsgBean.getMsgStatus();

		// An int because Parse decodes field 18 as a 4-byte integer.
		int msgErrStatus = returnMsgBean.getMsgErrStatus();

	}

	public void getAnswer(AnswerBean answerBean) {
		super.getAnswer(answerBean);
		String seqId = answerBean.getSeqId();
		int status = answerBean.getStatus();
		String msgId = answerBean.getMsgId();

	}
}
