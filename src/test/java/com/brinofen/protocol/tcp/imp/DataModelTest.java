/*
 * Packs a DataModel response with upPackSendRspToClient and unpacks it into a fresh model. It
 * checks that short fields come back right-padded with spaces and that fields already at full
 * width come back unchanged.
 */
package com.brinofen.protocol.tcp.imp;

import static org.junit.jupiter.api.Assertions.*;

import com.brinofen.util.HiByteBuffer;

import org.junit.jupiter.api.Test;

class DataModelTest {
	@Test
	void responseIsPaddedAndReadBack() throws Exception {
		DataModel model = new DataModel();
		model.setTrsCod(new HiByteBuffer("300002".getBytes()));
		model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
		model.setFilNam(new HiByteBuffer("a.txt".getBytes()));
		model.setErrCod(new HiByteBuffer("999999".getBytes()));
		model.setMercId(new HiByteBuffer("310102501205126".getBytes()));
		model.setRsaId(new HiByteBuffer("ID".getBytes()));
		model.setSigMod(new HiByteBuffer("01".getBytes()));
		model.setSigMsg(new HiByteBuffer("sig".getBytes()));
		HiByteBuffer rsp = model.upPackSendRspToClient();
		assertEquals(1141, rsp.length());

		DataModel back = new DataModel();
		back.dwUnpackRecvRspFromClient(rsp);
		// Padded widths: 5 + 45 = 50 for the file name, 2 + 28 = 30 for the RSA id and 3 + 1021 =
		// 1024 for the signature.
		assertEquals("a.txt" + String.format("%45s", ""), back.getFilNam().toString());
		assertEquals("999999", back.getErrCod().toString());
		assertEquals("310102501205126", back.getMercId().toString());
		assertEquals("ID" + String.format("%28s", ""), back.getRsaId().toString());
		assertEquals("01", back.getSigMod().toString());
		assertEquals("sig" + String.format("%1021s", ""), back.getSigMsg().toString());
	}
}
