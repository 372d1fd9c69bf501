/*
 * Stand-in for the SMS gateway, which can't be had here; not part of the library. A small TCP
 * server that speaks ../shared/PROTOCOL.md so that the client runs against this machine:
 *
 *     java -cp target/classes smsgateway.GatewayStub <port> <account> <password>
 *
 * It checks the login, prints each packet it receives, answers submits and heartbeats, pushes a
 * status report (DELIVRD) for each submit that asks for one, and pushes each line typed on its
 * standard input, "<from> <to> <text>", as an uplink to every logged-in client.
 */
package smsgateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class GatewayStub {

	private static final short HEAD = 1;
	private static final List<Integer> INT_FIELDS = Arrays.asList(1, 4, 5, 9, 10, 18, 21);

	private final String account;
	private final String password;
	private final Consumer<String> log;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private final List<DataOutputStream> loggedIn = new CopyOnWriteArrayList<DataOutputStream>();
	private final AtomicInteger counter = new AtomicInteger();
	private ServerSocket server;

	public GatewayStub(String account, String password, Consumer<String> log) {
		this.account = account;
		this.password = password;
		this.log = log;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("用法: GatewayStub <port> <account> <password>");
			return;
		}
		GatewayStub gateway = new GatewayStub(args[1], args[2], System.out::println);
		gateway.start(Integer.parseInt(args[0]));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3) {
				gateway.push(parts[0], parts[1], parts[2]);
			} else if (!line.trim().isEmpty()) {
				System.out.println("上行短信格式: <from> <to> <text>");
			}
		}
	}

	/** Listens on port (0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					connections.add(socket);
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		log.accept("网关启动, 端口 " + server.getLocalPort());
		return server.getLocalPort();
	}

	/** Closes the port and every connection, as a gateway going away. */
	public void stop() throws IOException {
		server.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	/** Pushes an uplink message to every logged-in client. */
	public void push(String from, String to, String text) throws IOException {
		byte[] packet = packet(5, 12, String.valueOf(counter.incrementAndGet()), 13, from, 14, to,
				19, now(), 20, text);
		for (DataOutputStream out : loggedIn) {
			try {
				send(out, packet);
			} catch (IOException e) {
				log.accept("上行推送失败: " + e);
			}
		}
		log.accept("uplink " + from + " -> " + to + " pushed to " + loggedIn.size() + " client(s)");
	}

	private void serve(Socket socket) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();
			boolean ok = read(in, fields) == 1
					&& Arrays.equals(fields.get(3), md5(account + password));
			log.accept("login " + show(fields) + (ok ? " ok" : " refused"));
			send(out, packet(2, 1, ok ? 0 : 1));
			if (!ok) {
				return;
			}
			loggedIn.add(out);
			while (true) {
				fields.clear();
				int type = read(in, fields);
				if (type == 3) {
					submit(out, fields);
				} else if (type == 9) {
					send(out, packet(10));
					log.accept("heartbeat");
				} else {
					log.accept((type == 6 ? "uplink ack " : "packet type " + type + " ") + show(fields));
				}
			}
		} catch (IOException | RuntimeException e) {
			log.accept("connection closed: " + e);
		} finally {
			loggedIn.remove(out);
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void submit(DataOutputStream out, Map<Integer, byte[]> fields) throws IOException {
		log.accept("submit " + show(fields));
		int seq = ByteBuffer.wrap(fields.get(4)).getInt();
		String msgId = now() + String.format("%07d", counter.incrementAndGet());
		send(out, fields.containsKey(5) ? packet(4, 4, seq, 1, 0, 11, msgId) : packet(4, 4, seq, 1, 0));
		if (fields.containsKey(10) && ByteBuffer.wrap(fields.get(10)).getInt() == 1) {
			String from = fields.containsKey(8) ? text(fields.get(8)) : account;
			send(out, packet(7, 12, String.valueOf(counter.incrementAndGet()), 11, msgId, 13, from,
					14, text(fields.get(6)), 15, now(), 16, now(), 17, "DELIVRD", 18, 0));
		}
	}

	/** Reads one packet: fills fields (type to value) and returns the packet type. */
	private static int read(DataInputStream in, Map<Integer, byte[]> fields) throws IOException {
		in.readShort();
		ByteBuffer body = ByteBuffer.allocate(in.readShort() - 6);
		int type = in.readShort();
		in.readFully(body.array());
		while (body.remaining() > 0) {
			short fieldType = body.getShort();
			byte[] value = new byte[body.getShort() - 4];
			body.get(value);
			fields.put((int) fieldType, value);
		}
		return type;
	}

	/** Builds a packet; fields are pairs of field type and value (an Integer or a String). */
	private static byte[] packet(int type, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		for (int i = 0; i < fields.length; i += 2) {
			body.writeShort((Integer) fields[i]);
			if (fields[i + 1] instanceof Integer) {
				body.writeShort(8);
				body.writeInt((Integer) fields[i + 1]);
			} else {
				byte[] value = ((String) fields[i + 1]).getBytes("GBK");
				body.writeShort(4 + value.length);
				body.write(value);
			}
		}
		ByteBuffer packet = ByteBuffer.allocate(6 + bytes.size());
		packet.putShort(HEAD).putShort((short) packet.capacity()).putShort((short) type);
		return packet.put(bytes.toByteArray()).array();
	}

	private static void send(DataOutputStream out, byte[] packet) throws IOException {
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private static String show(Map<Integer, byte[]> fields) throws IOException {
		Map<Integer, Object> shown = new LinkedHashMap<Integer, Object>();
		for (Map.Entry<Integer, byte[]> field : fields.entrySet()) {
			byte[] value = field.getValue();
			shown.put(field.getKey(), INT_FIELDS.contains(field.getKey()) ? ByteBuffer.wrap(value).getInt()
					: field.getKey() == 3 ? new BigInteger(1, value).toString(16) : text(value));
		}
		return shown.toString();
	}

	private static String text(byte[] value) throws IOException {
		return new String(value, "GBK");
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
