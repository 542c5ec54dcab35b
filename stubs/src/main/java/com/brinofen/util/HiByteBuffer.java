// Stand-in for the framework's HiByteBuffer: a growable byte buffer.
package com.brinofen.util;

import java.util.Arrays;

public class HiByteBuffer {
	private byte[] data;
	private int length;

	public HiByteBuffer() {
		this(1024);
	}

	public HiByteBuffer(int capacity) {
		data = new byte[capacity];
	}

	public HiByteBuffer(byte[] content) {
		data = content.clone();
		length = content.length;
	}

	public HiByteBuffer append(byte b) {
		return append(new byte[] { b }, 0, 1);
	}

	public HiByteBuffer append(byte[] b) {
		return append(b, 0, b.length);
	}

	public HiByteBuffer append(byte[] b, int off, int len) {
		if (length + len > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + len));
		System.arraycopy(b, off, data, length, len);
		length += len;
		return this;
	}

	public HiByteBuffer append(String s) {
		return append(s.getBytes());
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, length);
	}

	public int length() {
		return length;
	}

	public void clear() {
		length = 0;
	}

	public byte[] subbyte(int offset, int len) {
		return Arrays.copyOfRange(getBytes(), offset, offset + len);
	}

	public String substr(int offset, int len) {
		return new String(subbyte(offset, len));
	}

	public String toString() {
		return new String(data, 0, length);
	}
}
