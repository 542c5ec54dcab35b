/*
 * Hashes the text's default-charset bytes with the named digest and returns lowercase hex, two
 * characters per digest byte.
 */
package com.brinofen.protocol.tcp.imp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要: 返回文本按算法 (如 SHA-1) 计算的十六进制摘要
 */
public class HiCapEncrypt {
	public String Encrypt(String text, String algorithm) {
		try {
			StringBuilder hex = new StringBuilder();
			// Non-ASCII text can hash differently on platforms with other default charsets; %02x
			// keeps leading zeros, e.g. 0x0f becomes "0f".
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes()))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name reaches callers as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}
}
