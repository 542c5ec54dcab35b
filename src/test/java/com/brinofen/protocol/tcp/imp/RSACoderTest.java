package com.brinofen.protocol.tcp.imp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RSACoderTest {
	@Test
	void encryptsBothWaysAndSigns() throws Exception {
		Map<String, Object> keyMap = RSACoder.initKey();
		String publicKey = RSACoder.getPublicKey(keyMap);
		String privateKey = RSACoder.getPrivateKey(keyMap);
		byte[] data = "我要测试".getBytes();

		assertArrayEquals(data, RSACoder.decryptByPrivateKey(RSACoder.encryptByPublicKey(data, publicKey), privateKey));
		assertArrayEquals(data, RSACoder.decryptByPublicKey(RSACoder.encryptByPrivateKey(data, privateKey), publicKey));

		String sign = RSACoder.sign(data, privateKey);
		assertTrue(RSACoder.verify(data, publicKey, sign));
		assertFalse(RSACoder.verify("我要测试!".getBytes(), publicKey, sign));
	}
}
