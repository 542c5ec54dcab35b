/*
 * Creates 2048-bit RSA key pairs and does RSA encryption, decryption, signing and verification
 * with keys passed as Base64 text. initKey returns Key objects in a map. getPublicKey and
 * getPrivateKey turn those into the Base64 of their X.509 and PKCS#8 encodings, and every other
 * method parses that text back through KeyFactory on each call. All four cipher methods share
 * doFinal, which picks the padding from the key type and the mode. Signatures use SHA256withRSA
 * and are passed around as Base64.
 */
package com.brinofen.protocol.tcp.imp;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA 密钥对、加解密、签名与验签 (密钥为 Base64 文本)
 */
public class RSACoder {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String OAEP_ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	/**
	 * Map keys shared by initKey and the two getters; RSACoderTest reads the same literals.
	 */
	private static final String PUBLIC_KEY = "RSAPublicKey";
	private static final String PRIVATE_KEY = "RSAPrivateKey";

	public static Map<String, Object> initKey() throws Exception {
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		keyPairGen.initialize(2048);
		KeyPair keyPair = keyPairGen.generateKeyPair();
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(PUBLIC_KEY, keyPair.getPublic());
		keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
		return keyMap;
	}

	public static String getPublicKey(Map<String, Object> keyMap) throws Exception {
		return Base64.getEncoder().encodeToString(((Key) keyMap.get(PUBLIC_KEY)).getEncoded());
	}

	public static String getPrivateKey(Map<String, Object> keyMap) throws Exception {
		return Base64.getEncoder().encodeToString(((Key) keyMap.get(PRIVATE_KEY)).getEncoded());
	}

	/**
	 * With a 2048-bit key, OAEP-SHA-256 takes at most 256 - 2*32 - 2 = 190 bytes per call and
	 * gives 256 bytes. doFinal splits nothing, so longer data throws. OAEP is randomised, so equal
	 * input gives different output each time.
	 */
	public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, toPublicKey(key), data);
	}

	public static byte[] decryptByPrivateKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, toPrivateKey(key), data);
	}

	public static byte[] encryptByPrivateKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, toPrivateKey(key), data);
	}

	public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, toPublicKey(key), data);
	}

	public static String sign(byte[] data, String privateKey) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(toPrivateKey(privateKey));
		signature.update(data);
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(toPublicKey(publicKey));
		signature.update(data);
		// A sign string that is not Base64 throws IllegalArgumentException from the decoder
		// instead of returning false.
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	/**
	 * Example: ENCRYPT with a PublicKey is true == true and DECRYPT with a PrivateKey is false ==
	 * false, so both use OAEP. ENCRYPT with a PrivateKey is true == false, so it gets plain "RSA",
	 * which decryptByPublicKey matches the same way.
	 */
	private static byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
		// OAEP where the public key encrypts; the private key's own encryption keeps PKCS#1 padding
		Cipher cipher = Cipher.getInstance((mode == Cipher.ENCRYPT_MODE) == (key instanceof PublicKey) ? OAEP_ALGORITHM : KEY_ALGORITHM);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static PublicKey toPublicKey(String key) throws Exception {
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
	}

	private static PrivateKey toPrivateKey(String key) throws Exception {
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
	}
}
