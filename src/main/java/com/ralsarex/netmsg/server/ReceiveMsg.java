/*
 * Each method turns its bean's getters into one System.out line and keeps nothing, so a subclass
 * that calls super still gets the printed line.
 */
package com.ralsarex.netmsg.server;

/**
 * 接收回调：上行短信、状态报告、提交应答。每种各打印一行收到的字段，子类可覆盖后再处理
 */
public class ReceiveMsg {

	public void getUpMsg(UpMsgBean upMsgBean) {
		// Unset fields print as null through string concatenation, not as empty text.
		System.out.println("上行短信: 流水号=" + upMsgBean.getSequenceId()
				+ " 发送号码=" + upMsgBean.getSendNum() + " 接收号码="
				+ upMsgBean.getReceiveNum() + " 接收时间="
				+ upMsgBean.getMsgRecTime() + " 内容="
				+ upMsgBean.getMsgContent());
	}

	public void getReturnMsg(ReturnMsgBean returnMsgBean) {
		System.out.println("状态报告: 流水号=" + returnMsgBean.getSequenceId()
				+ " 消息ID=" + returnMsgBean.getMsgId() + " 发送号码="
				+ returnMsgBean.getSendNum() + " 接收号码="
				+ returnMsgBean.getReceiveNum() + " 提交时间="
				+ returnMsgBean.getSubmitTime() + " 发送时间="
				+ returnMsgBean.getSendTime() + " 状态="
				+ returnMsgBean.getMsgStatus() + " 错误码="
				+ returnMsgBean.getMsgErrStatus());
	}

	public void getAnswer(AnswerBean answerBean) {
		// status prints as the raw int; the tests treat 0 as accepted.
		System.out.println("提交应答: 流水号=" + answerBean.getSeqId() + " 状态="
				+ answerBean.getStatus() + " 消息ID=" + answerBean.getMsgId());
	}
}
