/*
 * Checks that Encrypt with SHA-1 gives the lowercase hex digest, using the standard "abc" test
 * vector.
 */
package com.brinofen.protocol.tcp.imp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HiCapEncryptTest {
	@Test
	void sha1IsHexDigest() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new HiCapEncrypt().Encrypt("abc", "SHA-1"));
	}
}
