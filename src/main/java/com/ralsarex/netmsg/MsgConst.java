package com.ralsarex.netmsg;

/**
 * 协议包头常量：{head, 总长度, 包类型}，发送方 clone 后把 [1] 设为包长度
 */
public class MsgConst {

	/** 包头第一个字段，每个包都一样 */
	public static final short HEAD = 1;

	/** 登录请求 */
	public static final short[] NET_HEAD_REQ = { HEAD, 0, 1 };
	/** 登录应答 */
	public static final short[] NET_HEAD_RSP = { HEAD, 0, 2 };
	/** 短信提交 */
	public static final short[] NET_HEAD_BODY_REQ = { HEAD, 0, 3 };
	/** 短信提交应答 */
	public static final short[] NET_HEAD_BODY_RSP = { HEAD, 0, 4 };
	/** 心跳请求，只有包头 */
	public static final short[] NET_HEAD_BODY_HEATBEAT_REQ = { HEAD, 0, 9 };
	/** 心跳应答，只有包头 */
	public static final short[] NET_HEAD_BODY_HEATBEAT_RSP = { HEAD, 0, 10 };
}
