// Stand-in for the framework's HiMessageInOut: messages framed by a length prefix ("ascii" decimal or "bin" big-endian).
package com.brinofen.protocol.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

public class HiMessageInOut {
	private int preLen = 4;
	private String preLenType = "ascii";

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
	}

	public int read(InputStream in, HiByteBuffer buf) throws IOException {
		int first = in.read();
		if (first < 0)
			return 0;
		byte[] head = new byte[preLen];
		head[0] = (byte) first;
		DataInputStream din = new DataInputStream(in);
		din.readFully(head, 1, preLen - 1);
		byte[] body = new byte[bodyLength(head)];
		din.readFully(body);
		buf.append(body);
		return body.length;
	}

	public void write(OutputStream out, HiByteBuffer buf) throws IOException {
		byte[] body = buf.getBytes();
		HiByteBuffer msg = new HiByteBuffer(preLen + body.length);
		msg.append(prefix(body.length)).append(body);
		out.write(msg.getBytes());
	}

	public void write(OutputStream out, HiMessage msg) throws IOException {
		write(out, (HiByteBuffer) msg.getBody());
	}

	private int bodyLength(byte[] head) {
		if (!"bin".equals(preLenType))
			return Integer.parseInt(new String(head).trim());
		int len = 0;
		for (byte b : head)
			len = (len << 8) | (b & 0xff);
		return len;
	}

	private byte[] prefix(int len) {
		if (!"bin".equals(preLenType))
			return String.format("%0" + preLen + "d", len).getBytes();
		byte[] head = new byte[preLen];
		for (int i = preLen - 1; i >= 0; i--, len >>= 8)
			head[i] = (byte) len;
		return head;
	}
}
