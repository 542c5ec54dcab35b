/*
 * Round-trips a string through both encryption pairs and checks that a signature verifies but
 * fails on altered data. It then confirms the algorithm choices with plain JCA objects: a 2048-bit
 * modulus, a signature that a standard SHA256withRSA Signature accepts, and ciphertext that a
 * standard OAEP-SHA-256 cipher decrypts.
 */
package com.brinofen.protocol.tcp.imp;

import static org.junit.jupiter.api.Assertions.*;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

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
		// Appending ! changes the bytes, so the same signature must no longer verify.
		assertFalse(RSACoder.verify("我要测试!".getBytes(), publicKey, sign));

		// 2048-bit keys, SHA-256 signatures, OAEP for the public key's encryption
		assertEquals(2048, ((RSAKey) keyMap.get("RSAPublicKey")).getModulus().bitLength());
		Signature sha256 = Signature.getInstance("SHA256withRSA");
		sha256.initVerify((PublicKey) keyMap.get("RSAPublicKey"));
		sha256.update(data);
		assertTrue(sha256.verify(Base64.getDecoder().decode(sign)));
		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		oaep.init(Cipher.DECRYPT_MODE, (PrivateKey) keyMap.get("RSAPrivateKey"));
		// Decrypting with a fresh OAEP cipher proves that encryptByPublicKey pads with
		// OAEP-SHA-256; any other padding would make doFinal throw.
		assertArrayEquals(data, oaep.doFinal(RSACoder.encryptByPublicKey(data, publicKey)));
	}
}
