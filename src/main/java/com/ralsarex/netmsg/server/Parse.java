/*
 * Runs as a reader thread on the NetMsgclient socket: each pass reads a fixed header (an unused
 * short, the total packet length, the packet type), then the rest of the packet, and walks the
 * body as type-length-value fields whose length counts the 4-byte type and length prefix. The
 * packet type picks which bean is filled and which ReceiveMsg callback gets it, and uplink
 * messages are acknowledged on the same socket. When reading fails it probes the socket, and if
 * that also fails it closes, waits and reconnects until the client is stopped. Static helpers
 * build the login and submit packets in the same format.
 */
package com.ralsarex.netmsg.server;

import com.ralsarex.netmsg.MsgConst;
import com.ralsarex.netmsg.NetMd5;
import com.ralsarex.netmsg.NetMsgclient;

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

public class Parse extends Thread {

	private Socket client;

	/**
	 * run and send both reassign in and out, so the two share whichever streams were set last.
	 */
	protected InputStream in;

	protected OutputStream out;

	UpMsgBean msgBean = null;

	ReturnMsgBean returnBean = null;

	AnswerBean answerBean = null;

	private String ipAddress;

	private int port;

	private String username;

	private String password;

	private ReceiveMsg receiveMsg;

	private NetMsgclient netMsgClient;

	/**
	 * Copies the socket, receiver and address once; after a reconnect only client and netMsgClient
	 * are refreshed, while receiveMsg, ipAddress and port keep these first values.
	 */
	public Parse(NetMsgclient netMsgClient) {
		this.netMsgClient = netMsgClient;
		this.client = netMsgClient.socket;
		this.receiveMsg = netMsgClient.receiveMsg;
		this.ipAddress = netMsgClient.ipAddress;
		this.port = netMsgClient.port;

	}

	public void run() {
		while (true) {
			try {

				while (true) {
					in = client.getInputStream();
					// The streams are fetched on every packet because the catch block may have
					// swapped client for a reconnected socket.
					out = client.getOutputStream();
					byte[] rep = new byte[RecvThread.HEAD_LENGTH];
					// Blocks until the whole header arrives; end of stream throws and goes to the
					// reconnect path below.
					readFully(in, rep);

					short seqlength = 0;
					short length = 0;
					String sequenceId = null;
					ByteBuffer buf = ByteBuffer.wrap(rep);

					@SuppressWarnings("unused")
					short head = buf.getShort();
					short packageLength = buf.getShort();
					short headType = buf.getShort();

					byte[] body = null;
					// packageLength includes the header, so a value of 40 leaves a body of 40
					// minus HEAD_LENGTH bytes; smaller values, and lengths above 32767 that read
					// as negative shorts, are rejected.
					if (packageLength < RecvThread.HEAD_LENGTH) {
						throw new IOException();
					} else {
						body = new byte[packageLength - RecvThread.HEAD_LENGTH];
						// The whole body leaves the stream before parsing, so stopping on an
						// unknown field below never leaves stray bytes to be read as the next
						// header.
						readFully(in, body);
					}
					ByteBuffer bodyBuf = ByteBuffer.wrap(body);
					if (headType == Constants.NET_HEAD_UP[2]) {
						msgBean = new UpMsgBean();
						// Fields may come in any order; an unknown type ends the scan, and the
						// bean is delivered with whatever was set so far.
						while (bodyBuf.remaining() > 0) {
							short type = bodyBuf.getShort();
							if (type == 12) {
								length = bodyBuf.getShort();
								// seqlength keeps the field's full length, prefix included, so
								// constructReturn can echo the id with it; a 20-byte id arrives
								// with length 24.
								seqlength = length;
								byte[] byt = readValue(bodyBuf, length);
								sequenceId = new String(byt);
								msgBean.setSequenceId(sequenceId);
								continue;
							}

							else if (type == 13) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String sendNum = new String(byt);
								msgBean.setSendNum(sendNum);
								continue;
							} else if (type == 14) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String receiveNum = new String(byt);
								msgBean.setReceiveNum(receiveNum);
								continue;
							} else if (type == 19) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String msgRecTime = new String(byt);
								msgBean.setMsgRecTime(msgRecTime);
								continue;
							} else if (type == 20) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								// Message text is decoded as GBK; the other string fields use the
								// platform default charset.
								String msgContent = new String(byt, "GBK");
								msgBean.setMsgContent(msgContent);
								continue;
							} else {
								break;
							}
						}
						// The callback runs before the acknowledgement is written, so an exception
						// from the handler skips the reply and lands in the catch block.
						receiveMsg.getUpMsg(msgBean);
						out.write(constructReturn(seqlength, sequenceId));

					}

					else if (headType == Constants.NET_HEAD_MSGRETURN_RSQ[2]) {
						returnBean = new ReturnMsgBean();
						while (bodyBuf.remaining() > 0) {
							short type = bodyBuf.getShort();
							if (type == 12) {
								length = bodyBuf.getShort();
								seqlength = length;
								byte[] byt = readValue(bodyBuf, length);
								sequenceId = new String(byt);
								returnBean.setSequenceId(sequenceId);
								continue;
							} else if (type == 11) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String msgId = new String(byt);
								returnBean.setMsgId(msgId);
								continue;
							}

							else if (type == 13) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String sendNum = new String(byt);
								returnBean.setSendNum(sendNum);
								continue;
							} else if (type == 14) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String receiveNum = new String(byt);
								returnBean.setReceiveNum(receiveNum);
								continue;
							} else if (type == 15) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String submitTime = new String(byt);
								returnBean.setSubmitTime(submitTime);
								continue;
							} else if (type == 16) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String sendTime = new String(byt);
								returnBean.setSendTime(sendTime);
								continue;
							} else if (type == 17) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String msgStatus = new String(byt);
								returnBean.setMsgStatus(msgStatus);
								continue;
							}

							else if (type == 18) {
								length = bodyBuf.getShort();
								// The length short is read, but the value is always taken as a
								// 4-byte int.
								int msgErrStatus = bodyBuf.getInt();
								returnBean.setMsgErrStatus(msgErrStatus);
								continue;
							} else {
								break;
							}
						}
						receiveMsg.getReturnMsg(returnBean);

					}

					else if (headType == MsgConst.NET_HEAD_BODY_RSP[2]) {
						answerBean = new AnswerBean();
						while (bodyBuf.remaining() > 0) {
							short type = bodyBuf.getShort();
							if (type == 4) {
								length = bodyBuf.getShort();
								int ret = bodyBuf.getInt();
								// The int is turned into a string by getFormatNum with length 9.
								String seqId = getFormatNum(ret, 9);
								answerBean.setSeqId(seqId);
								continue;
							} else if (type == 1) {
								length = bodyBuf.getShort();
								int ret = bodyBuf.getInt();
								answerBean.setStatus(ret);

								continue;

							} else if (type == 11) {
								length = bodyBuf.getShort();
								byte[] byt = readValue(bodyBuf, length);
								String messId = new String(byt);
								answerBean.setMsgId(messId);
								continue;

							}

							else {
								// The length is checked, so a bad value throws IOException;
								// otherwise the value is skipped and the scan stops.
								length = bodyBuf.getShort();
								if (length < 4 || length - 4 > bodyBuf.remaining()) {
									throw new IOException("Invalid field length: " + length);
								}
								bodyBuf.position(bodyBuf.position() + length - 4);
								break;
							}
						}
						receiveMsg.getAnswer(answerBean);

					}

					else {
						// Any other packet type must be a heartbeat reply; anything else returns
						// from run and ends this thread without reconnecting.
						boolean isSuccess = checkHeartResponse(rep);
						if (!isSuccess) {
							return;
						}
					}

				}

			} catch (Exception e) {
				// Stack traces are printed only while the client is not stopped, so a deliberate
				// shutdown stays quiet.
				if (!netMsgClient.isStoped) {
					e.printStackTrace();
				}
				try {
					try {
						// Sending one urgent byte tests the connection; if it succeeds, the outer
						// loop resumes reading on the same socket.
						this.client.sendUrgentData(0);
					} catch (Exception ex1) {
						if (!netMsgClient.isStoped) {
							ex1.printStackTrace();
						}
						netMsgClient.finalClose();
						// isStoped is checked after the 10 s wait, so a stop requested during it
						// still prevents the reconnect.
						sleep(10000);
						if (!netMsgClient.isStoped) {
							// reconnect returns the client object to use from now on, and its
							// socket is what the next pass reads.
							netMsgClient = netMsgClient.reconnect();
							client = netMsgClient.socket;
						} else {
							this.interrupt();
							System.out.println("用户主动断开连接，不再重连");
							// break leaves the outer loop, so run ends.
							break;
						}

					}
				} catch (Exception ex2) {
					// Failures of the close, the wait or the reconnect are only printed; the outer
					// loop then reads again, and a new failure repeats the probe cycle.
					ex2.printStackTrace();
				}
			}
		}

	}

	/**
	 * length counts the 4-byte prefix, so a field with length 10 yields 6 value bytes; lengths
	 * under 4 or past the remaining bytes throw IOException.
	 */
	private static byte[] readValue(ByteBuffer buf, short length) throws IOException {
		if (length < 4 || length - 4 > buf.remaining()) {
			throw new IOException("Invalid field length: " + length);
		}
		byte[] value = new byte[length - 4];
		buf.get(value);
		return value;
	}

	/**
	 * One read may return fewer bytes than asked, so this loops until b is full; -1 from read
	 * throws.
	 */
	private static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new IOException("Unexpected end of stream");
			}
			off += n;
		}
	}

	/**
	 * Builds the uplink acknowledgement: the NET_HEAD_UP_RSP header with its second short set to
	 * the total, field 12 echoing the sequence id, and field 21 holding status 0 as four
	 * big-endian bytes. The total is 6 + sequenceIdLength + 8, e.g. 6 + 24 + 8 = 38 for a 20-byte
	 * id; the buffer is sized exactly, so the id must encode to sequenceIdLength minus 4 bytes and
	 * the pattern must be three shorts.
	 */
	public byte[] constructReturn(short sequenceIdLength, String sequenceId) {
		int success = 0;
		short[] Pattern = Constants.NET_HEAD_UP_RSP.clone();
		byte[] sequenceIdBuf = sequenceId.getBytes();
		byte[] status = int2bytes(success);
		short length = 0;
		length += 6;
		short a_length = sequenceIdLength;
		short b_length = 4 + 4;
		length += a_length + b_length;

		ByteBuffer bufReturn = ByteBuffer.allocate(length);
		Pattern[1] = length;
		for (int i = 0; i < Pattern.length; i++) {
			bufReturn.putShort(Pattern[i]);
		}
		bufReturn.putShort((short) 12);
		bufReturn.putShort(a_length);
		bufReturn.put(sequenceIdBuf);

		bufReturn.putShort((short) 21);
		bufReturn.putShort(b_length);
		bufReturn.put(status);

		return bufReturn.array();
	}

	/**
	 * Writes x big-endian from the last byte backwards: 0x01020304 gives {1, 2, 3, 4}.
	 */
	static byte[] int2bytes(int x) {
		byte b[] = new byte[4];
		for (int i = b.length; i > 0; i--) {
			b[i - 1] = (byte) x;
			x >>= 8;
		}
		return b;
	}

	/**
	 * Reverses int2bytes over the first four bytes; the 0xff mask stops sign extension, so {0, 0,
	 * 0, -1} gives 255.
	 */
	static int bytes2int(byte b[]) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * 短信提交包（SendThread 按流水号 seq 发送池中的短信），字段同 NetMsgclient.recordSrc:
	 * 4, 5, 6, 7(GBK), 10, 8
	 */
	public static byte[] recordCommon(int sendType, String srcNum,
			String recPhone, String msg, int isNeedReport, int seq)
			throws IOException {
		/* 消息长度计算 非自动计算字段必须按头部定义顺序排列 */
		short[] Pattern = MsgConst.NET_HEAD_BODY_REQ.clone();
		byte[] recPhoneBuf = recPhone.getBytes();
		byte[] msgBuf = msg.getBytes("GBK");
		byte[] srcPhoneBuf = srcNum.getBytes();
		short length = 0;
		length += 6;
		short a_length = 8;
		short b_length = 8;
		short c_length = (short) (4 + recPhoneBuf.length);
		short d_length = (short) (4 + msgBuf.length);
		short e_length = 8;
		short g_length = (short) (4 + srcPhoneBuf.length);

		// Six header bytes plus each field's full length: an 11-byte phone, 10 GBK bytes of text
		// and a 4-byte source give 6 + 8 + 8 + 15 + 14 + 8 + 8 = 67; the sum must stay below 32768
		// to fit the short.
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
		byteBuf.putShort((short) 8);
		byteBuf.putShort(g_length);
		byteBuf.put(srcPhoneBuf);

		return byteBuf.array();
	}

	/**
	 * Sends a login packet with field 2 holding the account bytes and field 3 the digest
	 * NetMd5.GetByteMD5 makes from account followed by verifyCode, then reads a 14-byte reply and
	 * returns whether it signals success.
	 */
	public boolean msgRequest(String account, String verifyCode, Socket socket)
			throws IOException {
		short[] Pattern = MsgConst.NET_HEAD_REQ.clone();
		byte[] usrBuf = account.getBytes();
		byte[] pwdBuf = NetMd5.GetByteMD5(account + verifyCode);

		short length = 0;
		length += 6;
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
		byte[] rep = send(byteBuf.array(), 14, socket);

		return checkResponse(rep);

	}

	/**
	 * Skips five shorts (10 bytes) and treats a zero int in bytes 10 to 13 as success, which fills
	 * the 14-byte reply msgRequest reads.
	 */
	public boolean checkResponse(byte[] rep) {
		ByteBuffer buf = ByteBuffer.wrap(rep);

		buf.getShort();
		buf.getShort();
		buf.getShort();
		buf.getShort();
		buf.getShort();
		return buf.getInt() == 0;

	}

	/**
	 * Polls every 5 ms for up to 15000 ms until rep_size bytes are available, then reads all
	 * rep_size bytes, waiting for any still missing; end of stream throws.
	 */
	protected byte[] send(byte[] data, int rep_size, Socket socket)
			throws IOException {
		try {
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			out.write(data);
			out.flush();
		} catch (SocketException e) {
			e.printStackTrace();
			// A new socket to the stored address, with a 10 s connect timeout, replaces client and
			// the data is sent once more; the caller's socket variable is not changed.
			socket = new Socket();
			SocketAddress endpoint = new InetSocketAddress(ipAddress, port);
			socket.connect(endpoint, 10000); // 10s
			client = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			out.write(data);
			out.flush();
		}
		byte[] rep = new byte[rep_size];
		int Timeout = 15000;
		while (in.available() < rep_size && Timeout > 0) {
			// 没有进入响应时间
			// 将线程沉睡的间隔时间
			try {
				Thread.sleep(5);
				Timeout -= 5;
			} catch (InterruptedException ignore) {
				break;
			}
		}

		readFully(in, rep);
		return rep;
	}

	/**
	 * The reply counts as valid only when the third header short, the packet type, is the heartbeat
	 * reply's (10).
	 */
	public static boolean checkHeartResponse(byte[] rep) {
		// Only the first six bytes are read, so run can pass the header alone.
		ByteBuffer buf = ByteBuffer.wrap(rep);

		buf.getShort();
		buf.getShort();
		short ret = buf.getShort();
		if (ret == MsgConst.NET_HEAD_BODY_HEATBEAT_RSP[2]) {
			return true;
		} else {
			return false;
		}
	}

	public static String getFormatNum(long data, int len) {
		return NetMsgclient.getFormatNum(data, len);
	}

}
