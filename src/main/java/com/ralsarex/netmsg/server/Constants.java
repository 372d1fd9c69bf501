package com.ralsarex.netmsg.server;

import com.ralsarex.netmsg.MsgConst;

/**
 * 网关推送的包头常量：{head, 总长度, 包类型}
 */
public class Constants {

	/** 上行短信 */
	public static final short[] NET_HEAD_UP = { MsgConst.HEAD, 0, 5 };
	/** 上行短信的确认 */
	public static final short[] NET_HEAD_UP_RSP = { MsgConst.HEAD, 0, 6 };
	/** 状态报告 */
	public static final short[] NET_HEAD_MSGRETURN_RSQ = { MsgConst.HEAD, 0, 7 };
}
