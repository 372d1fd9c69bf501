/*
 * Stand-in for com.longkey.messageserver.communicate.ByteFixedBuffer, whose library can't be had
 * here: a fixed-size byte buffer that is written at its end and read from its start, and that can
 * undo its last read. Not thread-safe: callers lock it.
 */
package com.longkey.messageserver.communicate;

import java.util.Arrays;

public class ByteFixedBuffer {

	private final byte[] buf;
	private int start; // next byte to read
	private int end; // next byte to write
	private int lastStart; // start before the last read, for rollBack

	public ByteFixedBuffer(int size) {
		buf = new byte[size];
	}

	/** Appends len bytes of data; moves what is unread (and the last read) to the front first when the end is reached. */
	public void write(byte[] data, int len) {
		if (end + len > buf.length) {
			System.arraycopy(buf, lastStart, buf, 0, end - lastStart);
			start -= lastStart;
			end -= lastStart;
			lastStart = 0;
		}
		System.arraycopy(data, 0, buf, end, len);
		end += len;
	}

	/** Bytes written and not yet read. */
	public int length() {
		return end - start;
	}

	public byte[] read(int n) {
		if (n > length()) {
			throw new IllegalArgumentException("only " + length() + " bytes to read, " + n + " asked");
		}
		lastStart = start;
		start += n;
		return Arrays.copyOfRange(buf, lastStart, start);
	}

	/** Undoes the last read: its bytes are read again next time. */
	public void rollBack() {
		start = lastStart;
	}
}
