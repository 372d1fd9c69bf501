/*
 * Client for a binary SMS gateway protocol over one TCP socket. Each request is a header of shorts
 * copied from a MsgConst template, with index 1 overwritten by the total byte length, followed by
 * tag-length-value fields: a 2-byte tag, then a 2-byte length that counts those 4 bytes, then the
 * value. The expected call order is initParameters to connect, then anthenMsg to log in, start the
 * Parse receiver thread and start the heartbeat. Login waits for and parses a fixed-size reply on
 * the same streams. The send methods only write their packet and return the formatted sequence id.
 * The socket, the lazily created streams and the static sequence counter are shared by all of
 * these methods.
 */
package com.ralsarex.netmsg;

import com.longkey.messageserver.cache.pool.BufferedPool;
import com.longkey.messageserver.communicate.ByteFixedBuffer;
import com.longkey.messageserver.socket.SocketClient;
import com.ralsarex.netmsg.server.DataWindow;
import com.ralsarex.netmsg.server.Parse;
import com.ralsarex.netmsg.server.ReceiveMsg;
import com.ralsarex.netmsg.server.ReceiveMsgImpl;
import com.ralsarex.netmsg.server.SendMsgBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * 
 * 与短信网关通信的客户端类 包括请求数据格式，应答数据格式，请求和应答数据包长度的处理
 */

public class NetMsgclient implements Runnable {

	/**
	 * Replaced by reconnect, anthenMsg and finalClose, and nulled by finalClose and closeConn, so
	 * callers must check it for null before use.
	 */
	public Socket socket;
	public Socket heartSocket;
	/**
	 * Created lazily from the current socket by the send methods and reset to null when the socket
	 * is closed, so the next send wraps the new socket's streams.
	 */
	protected InputStream input = null;
	protected OutputStream output = null;

	/**
	 * Static, so every client instance in the JVM draws from one counter; getSeq keeps it in the
	 * range 1 to 999.
	 */
	public static int seq = 0; // 流水号
	public static int flag = 0;
	public static boolean result;

	public ReceiveMsg receiveMsg;
	/**
	 * Set to true by closeConn and during anthenMsg's login retries, and reset to false in
	 * reconnect's retry loop.
	 */
	public boolean isStoped = false;

	public String ipAddress;
	public int port;
	public String username;
	public String password;

	// RecvThread 与 SendThread 共用：连接、接收缓冲、待发短信池（按流水号）、滑动窗口
	private SocketClient socketClient;
	private ByteFixedBuffer byteFixedBuffer = new ByteFixedBuffer(65536);
	private BufferedPool<Integer, SendMsgBean> pool = new BufferedPool<Integer, SendMsgBean>();
	private DataWindow dataWin = new DataWindow();

	/**
	 * Connects only if the socket is not yet connected; the socket must already exist, and the
	 * attempt times out after 10 seconds.
	 */
	public void connect(String host, int port) throws IOException {
		if (!socket.isConnected()) {
			SocketAddress endpoint = new InetSocketAddress(host, port);
			socket.connect(endpoint, 10000);
		}
	}

	/**
	 * 重连功能
	 * 
	 * @return
	 */
	public NetMsgclient reconnect() {
		// Always opens a fresh socket; the old one is not closed here, and the streams keep
		// pointing at it unless finalClose has already cleared them.
		try {
			socket = new Socket();
			SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
			socket.connect(endpoint, 10000);
			System.out.println("重新连接成功");
			// 重新登录
			int isLogin = msgRequest(username, password);
			// A login result of 4 closes the socket and retries on a new connection, repeating for
			// as long as the gateway keeps answering 4. Result 0 means success, and any other code
			// is only reported.
			if (isLogin == 4) {
				do {
					finalClose();
					socket = new Socket();
					socket.connect(endpoint, 10000);
					isLogin = msgRequest(username, password);
					isStoped = false;// 重新状态为false;
				} while (isLogin == 4);

			} else if (isLogin == 0) {
				System.out.println("重新登录成功");
			} else {
				System.out.println("网络异常,重新自动登录失败");
			}

			// 重新发送心跳
			sendHeartBeat();

		} catch (Exception e) {
			// Every failure, including a failed connect or login, is printed and swallowed, so the
			// caller always gets this instance back whatever the connection state.
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 彻底关闭
	 */
	public void finalClose() {
		// Clearing input and output matters: the send methods rebuild them only when they are
		// null, so without this they would keep writing to the closed socket.
		try {
			if (null != socket) {
				socket.close(); // 关闭Socket
				socket = null;
				input = null;
				output = null;
				if (null == socket) {
					System.out.println("连接异常，尝试重新连接");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void connect() throws IOException {
		if (!socket.isConnected()) {
			SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
			socket.connect(endpoint, 10000);
		}
	}

	/**
	 * 鉴权
	 * 
	 * @param netMsgclient
	 * @return
	 * @throws IOException
	 */
	public boolean anthenMsg(NetMsgclient netMsgclient) throws IOException {
		// The first login goes through the netMsgclient argument, but the retries use this
		// instance's own fields and socket.
		int isLogin = netMsgclient.msgRequest(username, password);
		if (isLogin == 4) {
			do {
				finalClose();
				isStoped = true;
				socket = new Socket();
				SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
				socket.connect(endpoint, 10000);
				isLogin = msgRequest(username, password);
			} while (isLogin == 4);

		}
		// Only result code 0 counts as success. The receiver thread and heartbeat are still
		// started when login fails.
		boolean isSuccess = isLogin == 0;
		// Starts the Parse receiver on its own thread and returns at once; the heartbeat is then
		// set up on the current socket.
		netMsgclient.run(); // 有消息的接收处理方法
		// 客户端发送心跳线程
		sendHeartBeat();

		return isSuccess;
	}

	/**
	 * 发送心跳
	 * 
	 */
	public void sendHeartBeat() throws IOException {
		// The heartbeat is bound to the socket that exists at call time, which is why reconnect
		// calls this again after replacing the socket.
		HeartBeatInit beatInit = new HeartBeatInit();
		beatInit.initHeartBeatTask(socket);
	}

	/**
	 * 提交请求
	 * */
	public int msgRequest(String account, String verifyCode)
			throws IOException {

		// The template is cloned because index 1 is overwritten with this packet's length, and the
		// shared constant must stay unchanged.
		short[] Pattern = MsgConst.NET_HEAD_REQ.clone();
		byte[] usrBuf = account.getBytes();
		byte[] pwdBuf = NetMd5.GetByteMD5(account + verifyCode);
		short length = 0;
		// The 6 bytes are for the header, so the template must hold exactly three shorts; with
		// more, the putShort loop would overflow the allocated buffer.
		length += 6;
		// Each field length counts its own 4-byte tag and length prefix. For a 5-byte account and
		// a 16-byte digest, a_length is 9, v_length is 20 and the packet is 6+9+20=35 bytes.
		short a_length = (short) (4 + usrBuf.length);
		short v_length = (short) (4 + pwdBuf.length);
		length += a_length + v_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 2);
		byteBuf.putShort(a_length);
		byteBuf.put(usrBuf);
		byteBuf.putShort((short) 3);
		byteBuf.putShort(v_length);
		byteBuf.put(pwdBuf);
		// The 14-byte reply matches checkResponse, which skips five shorts (10 bytes) and reads
		// one int, giving 0 on success and 4 for a login that must be retried.
		return checkResponse(send(byteBuf.array(), 14));
	}

	/**
	 * 历史消息记录请求
	 */
	public int recordQFS(String srcPhone, String recPhone, String msg)
			throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */
		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		// Phone numbers are encoded with the platform default charset, while the message text is
		// always encoded as GBK.
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] srcPhoneBuf = srcPhone.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		// length is a short, so a total above 32767 wraps to a negative value, and
		// ByteBuffer.allocate then throws IllegalArgumentException.
		short length = 0;
		int seq = getSeq();
		length += 6;
		short a_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short e_length = (short) (4 + srcPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);

		length += a_length + c_length + d_length + e_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		// Tags used here: 4 is the sequence number, 6 the recipient, 8 the source number and 7 the
		// text, written in this order after the header.
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 8);
		byteBuf.putShort(e_length);
		byteBuf.put(srcPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);

		// Waits for a 22-byte reply and returns the result int from tag 1 of its fields, or -1
		// when the header type does not match.
		return checkBodyResponse(send(byteBuf.array(), 22));
	}

	/**
	 * ldf方式发送短信
	 */
	public String recordLDF(int enterpriseId, String srcPhone, String recPhone,
			String msg) throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */

		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] srcPhoneBuf = srcPhone.getBytes();

		byte[] msgBuf = msg.getBytes("GBK");
		short length = 0;
		int seq = getSeq();
		length += 6;
		short a_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);
		// Fixed 8-byte fields hold a 4-byte int after the 4-byte prefix; here tag 9 carries the
		// enterpriseId.
		short e_length = 8;
		short f_length = (short) (4 + srcPhoneBuf.length);

		length += a_length + c_length + d_length + e_length + f_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);
		byteBuf.putShort((short) 9);
		byteBuf.putShort(e_length);
		byteBuf.putInt(enterpriseId);
		byteBuf.putShort((short) 8);
		byteBuf.putShort(f_length);
		byteBuf.put(srcPhoneBuf);

		// Writes the packet and returns the zero-padded 9-digit sequence id at once, without
		// reading a reply.
		return send(byteBuf.array(), 22, seq);
	}

	/**
	 * 历史消息记录请求
	 */
	public String recordCommon(int sendType, String recPhone, String msg,
			int isNeedReport) throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */
		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		short length = 0;
		// Uses getSeqId, a time-stamped id, whereas recordQFS, recordLDF and sendLdf send the bare
		// 1 to 999 counter.
		int seq = getSeqId();
		length += 6;
		short a_length = 8;
		short b_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);
		short e_length = 8;

		// For an 11-byte phone and the 5-byte text "hello": 8+8+15+9+8 = 48, plus 6 for the header
		// gives 54 bytes.
		length += a_length + b_length + c_length + d_length + e_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 5);
		byteBuf.putShort(b_length);
		byteBuf.putInt(sendType);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);
		// Tag 10 carries isNeedReport as an int; tag 5 above carries sendType.
		byteBuf.putShort((short) 10);
		byteBuf.putShort(e_length);
		byteBuf.putInt(isNeedReport);

		return send(byteBuf.array(), 47, seq);

	}

	/**
	 * 历史消息记录请求
	 */
	public String recordProxy(int sendType, String recPhone, String msg,
			int isNeedReport, String sendNum, String connId) throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */

		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		byte[] sendNumBuf = sendNum.getBytes();
		byte[] connIdBuf = connId.getBytes();
		short length = 0;
		int seq = getSeqId();
		length += 6;
		short a_length = 8;
		short b_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);
		short e_length = 8;
		short f_length = (short) (4 + sendNumBuf.length);
		short g_length = (short) (4 + connIdBuf.length);

		length += a_length + b_length + c_length + d_length + e_length
				+ f_length + g_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 5);
		byteBuf.putShort(b_length);
		byteBuf.putInt(sendType);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);
		byteBuf.putShort((short) 10);
		byteBuf.putShort(e_length);
		byteBuf.putInt(isNeedReport);
		byteBuf.putShort((short) 8);
		byteBuf.putShort(f_length);
		byteBuf.put(sendNumBuf);
		// Adds tag 8 for the sending number and tag 22 for connId after the same fields that
		// recordCommon writes.
		byteBuf.putShort((short) 22);
		byteBuf.putShort(g_length);
		byteBuf.put(connIdBuf);
		return send(byteBuf.array(), 47, seq);

	}

	/**
	 * ldf方式发送短信
	 */
	public String sendLdf(String srcPhone, String recPhone, String feeNum,
			String msg, int isNeedReport) throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */

		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] srcPhoneBuf = srcPhone.getBytes();
		byte[] feeNumBuf = feeNum.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		short length = 0;
		int seq = getSeq();
		length += 6;
		short a_length = 8;// seq
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);// 内容
		short e_length = (short) (4 + feeNumBuf.length);// 计费号码
		short f_length = (short) (4 + srcPhoneBuf.length);// 发送方号码
		short g_length = 8;// 是否状态报告

		length += a_length + c_length + d_length + e_length + f_length
				+ g_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);
		// Tag 23 carries the fee number. The source number follows with tag 8, and the report flag
		// with tag 10.
		byteBuf.putShort((short) 23);
		byteBuf.putShort(e_length);
		byteBuf.put(feeNumBuf);
		byteBuf.putShort((short) 8);
		byteBuf.putShort(f_length);
		byteBuf.put(srcPhoneBuf);
		byteBuf.putShort((short) 10);
		byteBuf.putShort(g_length);
		byteBuf.putInt(isNeedReport);
		return send(byteBuf.array(), 22, seq);
	}

	/**
	 * 历史消息记录请求
	 */
	public String recordSrc(int sendType, String srcNum, String recPhone,
			String msg, int isNeedReport) throws IOException {
		// The packet is built by Parse.recordCommon; the same seq is passed to it and to send, so
		// the returned id matches the one inside the packet.
		int seq = getSeqId();
		return send(Parse.recordCommon(sendType, srcNum, recPhone, msg,
				isNeedReport, seq), 47, seq);

	}

	/**
	 * 短信发送
	 * 
	 * @param netMsgclient
	 * @param sendType
	 * @param recPhone
	 * @param msg
	 * @param isNeedReport
	 * @return
	 */
	public String sendMsg(NetMsgclient netMsgclient, int sendType,
			String recPhone, String msg, int isNeedReport) {
		// Returns "16" when the given client or its socket is missing or closed, and an empty
		// string when the write throws IOException.
		String result = "";
		if (netMsgclient == null || netMsgclient.socket == null
				|| netMsgclient.socket.isClosed()) {
			return "16";
		}
		try {
			result = netMsgclient.recordCommon(sendType, recPhone, msg,
					isNeedReport);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 短信发送（接口代理）
	 * 
	 * @param netMsgclient
	 * @param sendType
	 * @param recPhone
	 * @param msg
	 * @param isNeedReport
	 * @param sendNum
	 * @param connId
	 * @return
	 */
	public String sendProxyMsg(NetMsgclient netMsgclient, int sendType,
			String recPhone, String msg, int isNeedReport, String sendNum,
			String connId) {
		String result = "";
		// Same guard and result codes as sendMsg: "16" for no usable socket, and "" after an
		// IOException.
		if (netMsgclient == null || netMsgclient.socket == null
				|| netMsgclient.socket.isClosed()) {
			return "16";
		}
		try {
			result = netMsgclient.recordProxy(sendType, recPhone, msg,
					isNeedReport, sendNum, connId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 短信发送（指定源号码）
	 * 
	 * @param netMsgclient
	 * @param sendType
	 * @param srcNum
	 * @param recPhone
	 * @param msg
	 * @param isNeedReport
	 * @return
	 */
	public String sendMsgWithSrcNum(NetMsgclient netMsgclient, int sendType,
			String srcNum, String recPhone, String msg, int isNeedReport) {
		String result = "";
		// Same guard and result codes as sendMsg, for sends with an explicit source number.
		if (netMsgclient == null || netMsgclient.socket == null
				|| netMsgclient.socket.isClosed()) {
			return "16";
		}
		try {
			result = netMsgclient.recordSrc(sendType, srcNum, recPhone, msg,
					isNeedReport);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 短信发送（接口代理+发送方号码）
	 * 
	 * @param netMsgclient
	 * @param sendType
	 * @param recPhone
	 * @param msg
	 * @param isNeedReport
	 * @param mobile
	 * @return
	 */
	public String sendProxyMsgMobile(NetMsgclient netMsgclient, int sendType,
			String recPhone, String msg, int isNeedReport, String mobile) {
		String result = "";
		// Same guard and result codes as sendMsg, for sends that add the sender's mobile number.
		if (netMsgclient == null || netMsgclient.socket == null
				|| netMsgclient.socket.isClosed()) {
			return "16";
		}
		try {
			result = netMsgclient.recordProxyMobile(sendType, recPhone, msg,
					isNeedReport, mobile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 历史消息记录请求
	 * 
	 * @throws IOException
	 */
	public String recordProxyMobile(int sendType, String recPhone, String msg,
			int isNeedReport, String mobile) throws IOException {

		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */

		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		byte[] mobileBuf = mobile.getBytes();
		short length = 0;
		int seq = getSeqId();
		length += 6;
		short a_length = 8;
		short b_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);
		short e_length = 8;
		short g_length = (short) (4 + mobileBuf.length);

		length += a_length + b_length + c_length + d_length + e_length
				+ g_length;
		Pattern[1] = length;
		ByteBuffer byteBuf = ByteBuffer.allocate(length);

		for (int i = 0; i < Pattern.length; i++) {
			byteBuf.putShort(Pattern[i]);
		}
		byteBuf.putShort((short) 4);
		byteBuf.putShort(a_length);
		byteBuf.putInt(seq);
		byteBuf.putShort((short) 5);
		byteBuf.putShort(b_length);
		byteBuf.putInt(sendType);
		byteBuf.putShort((short) 6);
		byteBuf.putShort(c_length);
		byteBuf.put(recPhoneBuf);
		byteBuf.putShort((short) 7);
		byteBuf.putShort(d_length);
		byteBuf.put(msgBuf);
		byteBuf.putShort((short) 10);
		byteBuf.putShort(e_length);
		byteBuf.putInt(isNeedReport);
		// Tag 24 carries the mobile number; the fields before it are the same as in recordCommon.
		byteBuf.putShort((short) 24);
		byteBuf.putShort(g_length);
		byteBuf.put(mobileBuf);
		return send(byteBuf.array(), 47, seq);

	}

	/**
	 * 获取流水号
	 * 
	 * @return
	 */
	public int getSeqId() {
		// Builds hour, minute and second as one decimal number and appends the 3-digit counter. At
		// 14:05:09 with counter 7: 140509 and "007" give 140509007. Before 1 a.m. the hour adds no
		// digits, so 00:00:05 gives 5007. The largest value, 235959999, fits in an int.
		Calendar cal = Calendar.getInstance();
		long hour = cal.get(Calendar.HOUR_OF_DAY);
		long minute = cal.get(Calendar.MINUTE);
		long second = cal.get(Calendar.SECOND);

		long time = (hour) * 10000 + (minute) * 100 + (second);// 时分秒

		int seq = getSeq();
		String seqStr = NetMsgclient.getFormatNum(seq, 3);
		int seqId = Integer.parseInt(time + seqStr);
		return seqId;
	}

	/**
	 * 自增的流水号，超过999后从1重新开始
	 * 
	 * @return
	 */
	public synchronized static int getSeq() {

		// Synchronized on the class, so concurrent callers never get the same value within one
		// cycle. Values run 1, 2, ..., 999 and then back to 1.
		if (seq >= 999) {
			seq = 1;
		} else {
			seq++;
		}

		return seq;

	}

	/**
	 * 格式化整数
	 * 
	 * @param data
	 * @param len
	 * @return
	 */
	public static String getFormatNum(long data, int len) {
		// Pads with leading zeros and keeps only the rightmost len characters: (7,3) gives "007",
		// and (12345,3) gives "345".
		String lenStr = "" + data;

		while (lenStr.length() < len) {
			lenStr = "0" + lenStr;
		}

		if (lenStr.length() > len) {
			lenStr = lenStr.substring(lenStr.length() - len, lenStr.length());
		}

		return lenStr;
	}

	/**
	 * Each short is widened to int with its sign extended and written as four bytes, most
	 * significant first. For example, 0x0102 becomes 00 00 01 02.
	 */
	public byte[] ints2bytes(short num[]) {
		int len = 4 * num.length;
		byte[] b = new byte[len];
		for (int i = 0; i < num.length; i++) { // 循环每个整数
			for (int j = 0; j < 4; j++) { // 循环每个字节
				b[i * 4 + j] = (byte) (num[i] >>> (24 - (j * 8))); // 整数右移
			}
		}
		return b;
	}

	/**
	 * 发送协议数据
	 * */
	protected byte[] send(byte[] data, int rep_size) throws IOException {

		try {
			// The streams wrap whichever socket is current when they are first needed, and stay
			// bound to it until they are reset to null.
			if (null == input) {
				input = new DataInputStream(socket.getInputStream());
			}
			if (null == output) {
				output = new DataOutputStream(socket.getOutputStream());
			}
			output.write(data);
			output.flush();
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		}
		byte[] rep = new byte[rep_size];
		int Timeout = 15000;
		// Polls every 5 seconds for at most three rounds (15 seconds) until rep_size bytes are
		// available. An interrupt ends the wait early.
		while (input.available() < rep_size && Timeout > 0) {
			try {
				Thread.sleep(5000);
				Timeout = Timeout - 5000;
			} catch (InterruptedException e) {
				break;
			}
		}
		// readFully blocks after the polling regardless, until rep_size bytes arrive; an
		// EOFException is thrown if the stream ends first.
		new DataInputStream(input).readFully(rep);
		return rep;
	}

	/**
	 * 发送协议数据
	 * 
	 * 历史消息记录 ,保存提交的流水号
	 * */
	protected String send(byte[] data, int rep_size, int seqId)
			throws IOException {

		try {
			if (null == input) {
				input = new DataInputStream(socket.getInputStream());
			}
			if (null == output) {
				output = new DataOutputStream(socket.getOutputStream());
			}
			output.write(data);
			output.flush();
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		}

		// rep_size is not used on this path; the caller gets back the id, such as "000005007" for
		// 5007.
		return getFormatNum(seqId, 9);

	}

	/**
	 * 发送协议数据
	 * */
	protected byte[] send2(byte[] data, int rep_size, Socket socket)
			throws IOException {
		try {
			if (null == input) {
				input = new DataInputStream(socket.getInputStream());
			}
			if (null == output) {
				output = new DataOutputStream(socket.getOutputStream());
			}
			output.write(data);
			output.flush();
		} catch (SocketException e) {
			// On a SocketException this opens a new socket held only in the parameter, rebuilds
			// input and output on it and writes the data once more; the socket field is left
			// unchanged.
			socket = new Socket();
			SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
			socket.connect(endpoint, 10000);
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			output.write(data);
			output.flush();
		}

		// Returns a zero-filled array of rep_size bytes; nothing is read from the stream.
		byte[] rep = new byte[rep_size];
		return rep;
	}

	/**
	 * 初始化参数
	 * 
	 * @param ipAddress
	 * @param port
	 * @param username
	 * @param password
	 * @param receiveMsg
	 * @return
	 */
	public NetMsgclient initParameters(String ipAddress, int port,
			String username, String password, ReceiveMsg receiveMsg) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.username = username;
		this.password = password;
		this.receiveMsg = receiveMsg;
		// 建立Socket连接
		if (null == socket) {
			socket = new Socket(); // 创建 Socket
		}
		SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
		try {
			socket.connect(endpoint, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	public SocketClient getSocketClient() {
		// Wraps the socket that exists on the first call and caches the wrapper, so a socket
		// replaced later is not reflected in it.
		if (null == socketClient) {
			socketClient = new SocketClient(socket);
		}
		return socketClient;
	}

	public ReceiveMsg getReceiveMsg() {
		return receiveMsg;
	}

	public ByteFixedBuffer getByteFixedBuffer() {
		return byteFixedBuffer;
	}

	public BufferedPool<Integer, SendMsgBean> getPool() {
		return pool;
	}

	public DataWindow getDataWin() {
		return dataWin;
	}

	/**
	 * 示例：登录，逐条发送 [<手机号> <内容>]...，然后继续接收
	 */
	public static void main(String args[]) throws IOException {
		// Arguments are host, port, account and password, followed by pairs of phone number and
		// text. For 7 arguments, one pair is sent and the last, unpaired argument is ignored.
		if (args.length < 4) {
			System.out.println("用法: NetMsgclient <host> <port> <account> <password> [<phone> <text>]...");
			return;
		}
		NetMsgclient client = new NetMsgclient().initParameters(args[0],
				Integer.parseInt(args[1]), args[2], args[3], new ReceiveMsgImpl());
		boolean isLogin = client.anthenMsg(client);
		System.out.println(isLogin ? "登录成功" : "登录失败");
		if (!isLogin) {
			client.closeConn();
			return;
		}
		// Each send uses sendType 1 and asks for a status report (isNeedReport 1), printing the
		// returned sequence id or "16".
		for (int i = 4; i + 1 < args.length; i += 2) {
			System.out.println("发送 " + args[i] + " 流水号: "
					+ client.sendMsg(client, 1, args[i], args[i + 1], 1));
		}
	}

	/**
	 * 检查请求应答包头部
	 */
	public int checkHeadResponse(byte[] rep) {
		// The header type is the third short, at offset 4. When it matches the response template,
		// two more shorts are skipped and the int at offset 10 is returned; otherwise the result
		// is -1.
		int ret = -1;
		ByteBuffer buf = ByteBuffer.wrap(rep);
		buf.getShort();
		buf.getShort();
		short headType = buf.getShort();
		if (headType == MsgConst.NET_HEAD_RSP[2]) {
			buf.getShort();
			buf.getShort();
			ret = buf.getInt();
		}

		return ret;
	}

	/**
	 * 检查请求应答包代码 历史消息记录请求应答专用
	 */
	public int checkBodyResponse(byte[] rep) {
		String messId = "";
		int ret = -1;
		ByteBuffer buf = ByteBuffer.wrap(rep);
		buf.getShort();
		buf.getShort();
		short headType = buf.getShort();
		if (headType == MsgConst.NET_HEAD_BODY_RSP[2]) {
			// Walks the tag-length-value fields to the end of the buffer: tag 1 gives the result
			// int, tag 11 is a GBK string, and any other tag is skipped by its length minus the 4
			// bytes already read.
			while (buf.remaining() > 0) {
				short type = buf.getShort();
				if (type == 1) {
					buf.getShort();
					ret = buf.getInt();

				} else if (type == 11) {
					short length = buf.getShort();
					ByteBuffer msgIdBuf = ByteBuffer.wrap(new byte[length - 4]);
					buf.get(msgIdBuf.array());
					try {
						messId = Charset.forName("gbk").newDecoder().decode(msgIdBuf).toString();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					short length = buf.getShort();
					buf.position(buf.position() + length - 4);
				}
			}

		}

		return ret;
	}

	/**
	 * 不处理状态报告，固定返回"0"
	 * 
	 * @param rep
	 * @return
	 */
	public String checkNeedBodyResponse(byte[] rep) {
		String messId = "0";

		return messId;
	}

	/**
	 * 检查请求应答包代码 一般应答
	 */
	public int checkResponse(byte[] rep) {

		// Skips five shorts and reads the int at offset 10, which is the result code that
		// msgRequest returns.
		ByteBuffer buf = ByteBuffer.wrap(rep);
		buf.getShort();
		buf.getShort();
		buf.getShort();
		buf.getShort();
		buf.getShort();

		int ret = buf.getInt();

		return ret;
	}

	/**
	 * 关闭连接
	 * */
	public void closeConn() {
		// Set first so that anything checking isStoped sees the stop before the socket and streams
		// are torn down.
		isStoped = true;
		// 接收线程可能已经 finalClose，socket 为 null
		if (null != socket) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
			}
			try {
				if (null != input) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
			}
			try {
				if (null != output) {
					output.close();
					output = null;
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Only starts the Parse receiver on a new thread and returns; the receiving itself runs inside
	 * Parse.
	 */
	public void run() {
		try {
			// 执行短信接收功能
			Parse child = new Parse(this);
			new Thread(child).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run2(NetMsgclient netMsgclient) {
	}

}
