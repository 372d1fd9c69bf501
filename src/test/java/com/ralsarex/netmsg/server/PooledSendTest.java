/*
 * Runs RecvThread and SendThread over one NetMsgclient whose pool a test fills by hand. The first
 * test talks to GatewayStub; the rest accept the client on a local ServerSocket and write or read
 * raw packets, and the last checks DataWindow alone.
 */
package com.ralsarex.netmsg.server;

import static com.ralsarex.netmsg.TestKit.ACCOUNT;
import static com.ralsarex.netmsg.TestKit.PASSWORD;
import static com.ralsarex.netmsg.TestKit.await;
import static com.ralsarex.netmsg.TestKit.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.netmsg.NetMsgclient;
import com.ralsarex.netmsg.TestKit.Received;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import smsgateway.GatewayStub;

/**
 * SendThread + RecvThread 发送池中的短信：先对网关替身，再对一个按字节写的对端检查所依赖的规则
 */
public class PooledSendTest {

	private final Received received = new Received();
	private NetMsgclient client;
	private RecvThread recvThread;
	private SendThread sendThread;

	@After
	public void stopThreads() {
		if (recvThread != null) {
			recvThread.setRunflag(false);
			sendThread.setRunflag(false);
		}
		if (client != null) {
			client.closeConn();
		}
	}

	private void startThreads() {
		recvThread = new RecvThread(client);
		sendThread = new SendThread(client);
		recvThread.start();
		sendThread.start();
	}

	private int put(String receiveNum, String msgContent, int isNeedReport) {
		SendMsgBean bean = new SendMsgBean();
		// The client's own sequence number is the pool key and what SendThread writes to field 4,
		// as the assertions read it.
		bean.setSequenceId(client.getSeqId());
		bean.setReceiveNum(receiveNum);
		bean.setMsgContent(msgContent);
		bean.setExtSendNum("10690001");
		bean.setIsNeedReport(isNeedReport);
		client.getPool().put(bean.getSequenceId(), bean);
		return bean.getSequenceId();
	}

	private boolean poolIsEmpty() throws IOException {
		// Looks at up to 20 entries from the start without removing them; an empty batch means
		// nothing is left.
		return client.getPool().getBatch(0, 20, true, true, true).isEmpty();
	}

	@Test
	public void pooledMessagesAreSentOnceAnsweredAndLeaveThePool() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<String>();
		GatewayStub gateway = new GatewayStub(ACCOUNT, PASSWORD, lines::add);
		client = new NetMsgclient().initParameters("127.0.0.1", gateway.start(0), ACCOUNT, PASSWORD, received);
		try {
			assertEquals(0, client.msgRequest(ACCOUNT, PASSWORD));
			startThreads();
			int first = put("13800000001", "池中一", 1);
			int second = put("13800000002", "pool two", 0);
			AnswerBean answer = await(received.answers, a -> String.valueOf(first).equals(a.getSeqId()));
			await(received.answers, a -> String.valueOf(second).equals(a.getSeqId()));
			// The report is found through the msgId the answer carried, not through the sequence
			// number.
			ReturnMsgBean report = await(received.reports, r -> answer.getMsgId().equals(r.getMsgId()));
			assertEquals("13800000001", report.getReceiveNum());
			gateway.push("13700000001", "10690001", "上行");
			assertEquals("上行", await(received.ups, u -> true).getMsgContent());

			Thread.sleep(600); // 未应答的短信约 250 ms 后会重发
			assertEquals(1, count(lines, l -> l.startsWith("submit {4=" + first + ",") && l.contains("7=池中一")));
			assertEquals(1, count(lines, l -> l.startsWith("submit {4=" + second + ",")));
			assertTrue(poolIsEmpty());
		} finally {
			gateway.stop();
		}
	}

	/** 对端由测试逐字节控制 */
	private Socket connectToPeer(ServerSocket server) throws IOException {
		client = new NetMsgclient().initParameters("127.0.0.1", server.getLocalPort(), ACCOUNT, PASSWORD, received);
		// accept returns after initParameters has connected, so the client socket exists before
		// the test writes.
		Socket peer = server.accept();
		// A 3 s read timeout lets the retry test notice when the client goes quiet.
		peer.setSoTimeout(3000);
		return peer;
	}

	/** 提交应答：字段 4、1，以及长度为 msgIdLength 的字段 11 */
	private static byte[] answer(int seq, String msgId, int msgIdLength) {
		// 6 header bytes, 8 each for int fields 4 and 1, then field 11's 4-byte header and the id.
		ByteBuffer packet = ByteBuffer.allocate(6 + 8 + 8 + 4 + msgId.length());
		packet.putShort((short) 1).putShort((short) packet.capacity()).putShort((short) 4);
		packet.putShort((short) 4).putShort((short) 8).putInt(seq);
		packet.putShort((short) 1).putShort((short) 8).putInt(0);
		// The declared length is written as given, so a test can make it disagree with the bytes
		// that follow.
		packet.putShort((short) 11).putShort((short) msgIdLength).put(msgId.getBytes());
		return packet.array();
	}

	@Test
	public void aBodyInTwoReadsIsParsedOnceWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket peer = connectToPeer(server)) {
			startThreads();
			String msgId = "202612120000000000001";
			byte[] packet = answer(123456789, msgId, 4 + msgId.length());
			OutputStream out = peer.getOutputStream();
			// The first 20 bytes end 6 bytes into field 1's 8, so the body arrives in two pieces.
			out.write(packet, 0, 20);
			out.flush();
			Thread.sleep(300);
			out.write(packet, 20, packet.length - 20);
			out.flush();
			AnswerBean answer = await(received.answers, a -> true);
			assertEquals("123456789", answer.getSeqId());
			assertEquals(msgId, answer.getMsgId());
			Thread.sleep(300);
			// A second answer would mean the first piece had also been parsed on its own.
			assertEquals(1, received.answers.size());
		}
	}

	@Test
	public void anUnansweredMessageIsSentRetryMaxPlusTwoTimesThenDropped() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket peer = connectToPeer(server)) {
			startThreads();
			int seq = put("13800000001", "never answered", 0);
			DataInputStream in = new DataInputStream(peer.getInputStream());
			int sent = 0;
			try {
				while (true) {
					in.readShort();
					byte[] rest = new byte[in.readShort() - 4];
					in.readFully(rest);
					// After the type short and field 4's type and length shorts, the sequence int
					// starts 6 bytes into the rest.
					assertEquals(seq, ByteBuffer.wrap(rest, 6, 4).getInt());
					sent++;
				}
			} catch (SocketTimeoutException quiet) {
			}
			// Five sends, then silence for the 3 s timeout, after which the entry must be gone
			// from the pool.
			assertEquals(3 + 2, sent);
			assertTrue(poolIsEmpty());
		}
	}

	@Test
	public void aFieldWithABadLengthClosesTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket peer = connectToPeer(server)) {
			startThreads();
			OutputStream out = peer.getOutputStream();
			// Field 11 declares length 2, less than its own 4-byte header, with no id bytes after
			// it.
			out.write(answer(123456789, "", 2));
			out.flush();
			assertEquals(-1, peer.getInputStream().read());
			assertTrue(received.answers.isEmpty());
		}
	}

	@Test
	public void aReportFieldOfAnUnknownTypeIsSkipped() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket peer = connectToPeer(server)) {
			startThreads();
			// 6 header bytes plus three fields of 5, 5 and 11: a 4-byte field header each with 1,
			// 1 and 7 bytes of text.
			ByteBuffer report = ByteBuffer.allocate(6 + 5 + 5 + 11);
			report.putShort((short) 1).putShort((short) report.capacity()).putShort((short) 7);
			report.putShort((short) 12).putShort((short) 5).put((byte) '1');
			// An unknown field type; its 5 bytes must be stepped over so field 17 still lines up.
			report.putShort((short) 99).putShort((short) 5).put((byte) 'x');
			report.putShort((short) 17).putShort((short) 11).put("DELIVRD".getBytes());
			peer.getOutputStream().write(report.array());
			assertEquals("DELIVRD", await(received.reports, r -> "1".equals(r.getSequenceId())).getMsgStatus());
		}
	}

	@Test
	public void theDataWindowHoldsOffFromSixteenOutstandingAndNeverGoesBelowZero() {
		DataWindow window = new DataWindow();
		// If del could take the count to -1, sixteen adds would reach only 15 and atSixteen would
		// be 0.
		window.del();
		for (int i = 0; i < 15; i++) {
			window.add();
		}
		assertEquals(0, window.getSleepTime());
		window.add();
		long atSixteen = window.getSleepTime();
		window.add();
		// 16 outstanding gives 100 ms and 17 gives 200 ms, so the wait grows with each extra
		// message.
		assertTrue(atSixteen > 0 && window.getSleepTime() > atSixteen);
	}
}
