/*
 * Drives NetMsgclient as its main would, against GatewayStub on a free local port or against peers
 * whose bytes a test writes itself. Results are read on both ends, as gateway log lines and as
 * Received callbacks, through TestKit.await, since both arrive on other threads.
 */
package com.ralsarex.netmsg;

import static com.ralsarex.netmsg.TestKit.ACCOUNT;
import static com.ralsarex.netmsg.TestKit.PASSWORD;
import static com.ralsarex.netmsg.TestKit.await;
import static com.ralsarex.netmsg.TestKit.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralsarex.netmsg.TestKit.Received;
import com.ralsarex.netmsg.server.AnswerBean;
import com.ralsarex.netmsg.server.Parse;
import com.ralsarex.netmsg.server.ReturnMsgBean;
import com.ralsarex.netmsg.server.UpMsgBean;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import smsgateway.GatewayStub;

/**
 * NetMsgclient 的各项功能，按 main 的方式（initParameters + anthenMsg）连到本机的网关替身
 */
public class NetMsgclientTest {

	private final List<String> gatewayLines = new CopyOnWriteArrayList<String>();
	private final Received received = new Received();
	private GatewayStub gateway;
	private int port;
	private NetMsgclient client;

	@Before
	public void startGateway() throws IOException {
		gateway = new GatewayStub(ACCOUNT, PASSWORD, gatewayLines::add);
		// Port 0 takes a free port; the bound one is kept for connect and for restarting the
		// gateway on it.
		port = gateway.start(0);
	}

	@After
	public void stop() throws IOException {
		if (client != null) {
			client.closeConn();
		}
		gateway.stop();
		for (Socket socket : peerSockets) {
			socket.close();
		}
	}

	/**
	 * One scripted reaction to one accepted connection; an IOException from it ends that peer
	 * quietly.
	 */
	interface Serve {
		void serve(Socket socket) throws IOException;
	}

	private final List<Socket> peerSockets = new CopyOnWriteArrayList<Socket>();

	/** 本机一个由测试控制字节的对端：第 i 个连接交给 serves[i]，之后不再接受连接 */
	private int peer(Serve... serves) throws IOException {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Closes the listener once every serve has run or one fails, so later connections are
			// refused.
			try (ServerSocket closing = server) {
				for (Serve serve : serves) {
					Socket socket = server.accept();
					peerSockets.add(socket);
					serve.serve(socket);
				}
			} catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}

	private static Serve loginReply(int status) {
		// Login answer of 14 bytes: head, length 14, type 2, then field 1 of length 8 holding
		// status.
		return socket -> socket.getOutputStream().write(ByteBuffer.allocate(14).putShort((short) 1)
				.putShort((short) 14).putShort((short) 2).putShort((short) 1).putShort((short) 8)
				.putInt(status).array());
	}

	private NetMsgclient connect(String password) {
		return new NetMsgclient().initParameters("127.0.0.1", port, ACCOUNT, password, received);
	}

	private void logIn() throws IOException {
		client = connect(PASSWORD);
		assertTrue(client.anthenMsg(client));
	}

	@Test
	public void logInSucceedsWithTheRightPasswordOnly() throws IOException {
		logIn();
		NetMsgclient wrong = connect("wrong");
		// A wrong password gives false from anthenMsg rather than an exception.
		assertFalse(wrong.anthenMsg(wrong));
		wrong.closeConn();

		NetMsgclient other = connect(PASSWORD);
		// Parse.msgRequest logs in over the socket it is given and returns true for the right
		// password, false for a wrong one.
		assertTrue(new Parse(other).msgRequest(ACCOUNT, PASSWORD, other.socket));
		other.closeConn();
		other = connect(PASSWORD);
		assertFalse(new Parse(other).msgRequest(ACCOUNT, "wrong", other.socket));
		// 写不出去时 Parse 连到客户端的网关，在新连接上登录
		assertTrue(new Parse(other).msgRequest(ACCOUNT, PASSWORD, new Socket()));
		other.closeConn();
	}

	@Test
	public void everySendReachesTheGatewayAndItsAnswerTheCallback() throws Exception {
		logIn();
		String[] texts = { "短信一", "短信二", "短信三", "短信四", "短信五", "短信六" };
		// Each send method returns the submit's sequence number as a nine-digit string.
		String[] seqs = { client.sendMsg(client, 1, "13800000001", texts[0], 0),
				client.sendMsgWithSrcNum(client, 1, "10690002", "13800000002", texts[1], 0),
				client.sendProxyMsg(client, 1, "13800000003", texts[2], 0, "10690003", "c3"),
				client.sendProxyMsgMobile(client, 1, "13800000004", texts[3], 0, "13900000004"),
				client.sendLdf("10690005", "13800000005", "13700000005", texts[4], 0),
				client.recordLDF(6, "10690006", "13800000006", texts[5]) };
		for (int i = 0; i < seqs.length; i++) {
			String seq = seqs[i];
			String phone = "1380000000" + (i + 1);
			String text = texts[i];
			assertTrue(seq, seq.matches("\\d{9}"));
			// parseInt drops leading zeros, because the gateway log prints field 4 as an int.
			await(gatewayLines, l -> l.startsWith("submit {4=" + Integer.parseInt(seq) + ",")
					&& l.contains("6=" + phone) && l.contains("7=" + text));
			AnswerBean answer = await(received.answers, a -> seq.equals(a.getSeqId()));
			assertEquals(0, answer.getStatus());
		}
		client.closeConn();
		// After closeConn, sendMsg returns the fixed text 16 instead of a sequence number.
		assertEquals("16", client.sendMsg(client, 1, "13800000001", "late", 0));
	}

	@Test
	public void recordQfsReturnsTheGatewayStatus() throws Exception {
		client = connect(PASSWORD);
		assertEquals(0, client.msgRequest(ACCOUNT, PASSWORD));
		assertEquals(0, client.recordQFS("10690001", "13800000001", "群发"));
		await(gatewayLines, l -> l.startsWith("submit ") && l.contains("7=群发"));
	}

	@Test
	public void networkErrorsAreThrownOrShownNotTakenAsSuccess() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		int closedPort = closed.getLocalPort();
		NetMsgclient unreachable = new NetMsgclient().initParameters("127.0.0.1", closedPort, ACCOUNT, PASSWORD, received);
		assertThrows(SocketException.class, () -> unreachable.msgRequest(ACCOUNT, PASSWORD));

		client = new NetMsgclient().initParameters("127.0.0.1", peer(socket -> {
			// Linger 0 makes close send a TCP reset rather than an orderly close.
			socket.setSoLinger(true, 0);
			socket.close();
		}), ACCOUNT, PASSWORD, received);
		Thread.sleep(200);
		// sendMsg returns an empty string when writing to the reset connection fails.
		assertEquals("", client.sendMsg(client, 1, "13800000001", "reset", 0));

		client = new NetMsgclient().initParameters("127.0.0.1", peer(socket -> {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readShort();
			// The length short counts the 4 bytes already read, so this swallows the rest of the
			// login packet.
			in.readFully(new byte[in.readShort() - 4]);
			// Closing without an answer puts the client's read at end of stream, hence
			// EOFException.
			socket.close();
		}), ACCOUNT, PASSWORD, received);
		assertThrows(EOFException.class, () -> client.msgRequest(ACCOUNT, PASSWORD));
	}

	@Test
	public void onlyStatusFourRetriesTheLogin() throws Exception {
		NetMsgclient refused = new NetMsgclient().initParameters("127.0.0.1",
				peer(loginReply(4), loginReply(1), loginReply(0)), ACCOUNT, PASSWORD, received);
		// Status 4 makes anthenMsg log in again on a new connection; status 1 then ends it with
		// false, and the 0 reply is never reached.
		assertFalse(refused.anthenMsg(refused));
		refused.closeConn();

		// initParameters takes the silent first connection; reconnect makes the later ones.
		client = new NetMsgclient().initParameters("127.0.0.1",
				peer(socket -> {}, loginReply(4), loginReply(1), loginReply(0)), ACCOUNT, PASSWORD, received);
		client.reconnect();
		// 2 + 3: statuses 4 and 1 on the first peer, then the silent, 4 and 1 connections on the
		// second.
		assertEquals(2 + 3, peerSockets.size());
	}

	@Test
	public void uplinksAreAcknowledgedAndReportsCarryTheMessageId() throws Exception {
		logIn();
		gateway.push("13700000001", "10690001", "上行 短信 up");
		UpMsgBean up = await(received.ups, u -> true);
		assertEquals("13700000001", up.getSendNum());
		assertEquals("10690001", up.getReceiveNum());
		assertEquals("上行 短信 up", up.getMsgContent());
		// The ack echoes the uplink's sequence id in field 12 with 0 in field 21.
		await(gatewayLines, l -> l.equals("uplink ack {12=" + up.getSequenceId() + ", 21=0}"));

		// A last argument of 1 requests a status report, which GatewayStub sends with DELIVRD.
		String seq = client.sendMsg(client, 1, "13800000001", "report", 1);
		AnswerBean answer = await(received.answers, a -> seq.equals(a.getSeqId()));
		// GatewayStub makes ids from a 14-digit timestamp plus a 7-digit counter, so 21
		// characters.
		assertEquals(21, answer.getMsgId().length());
		ReturnMsgBean report = await(received.reports, r -> answer.getMsgId().equals(r.getMsgId()));
		assertEquals("DELIVRD", report.getMsgStatus());
	}

	@Test
	public void heartbeatRepliesAreTakenAndReceivingGoesOn() throws Exception {
		logIn();
		await(gatewayLines, "heartbeat"::equals);
		gateway.push("13700000001", "10690001", "after heartbeat");
		await(received.ups, u -> "after heartbeat".equals(u.getMsgContent()));
	}

	@Test
	public void reconnectsWhenTheGatewayComesBackButNotAfterCloseConn() throws Exception {
		logIn();
		gateway.stop();
		List<String> lines = new CopyOnWriteArrayList<String>();
		gateway = new GatewayStub(ACCOUNT, PASSWORD, lines::add);
		// Restarting on the same port models the gateway coming back; the new list holds only
		// later logins.
		gateway.start(port);
		await(lines, l -> l.startsWith("login ") && l.endsWith(" ok"));
		await(lines, "heartbeat"::equals); // 重新登录完成后才发心跳

		client.closeConn();
		// 12 s gives any further reconnect time to show; one login line means closeConn stopped
		// them.
		Thread.sleep(12000);
		assertEquals(1, count(lines, l -> l.startsWith("login ")));
	}
}
