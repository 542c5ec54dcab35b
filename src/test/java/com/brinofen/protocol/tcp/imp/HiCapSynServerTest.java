/*
 * Runs a real HiCapSynServer on a free local port under the HiDefaultServer host and talks to it
 * over sockets in 4-digit length-prefixed frames. It covers uploads (trade code 300002) into
 * WORKDIR/dat/cap/recv and downloads (300003) from dat/cap/send, both through
 * HiCapMultiThreadTester and by hand. Other tests cover names that climb out of those folders, a
 * cut-off upload, pool sizing and stop, the IP allow list, TLS, and process routing by the SKY
 * head item. Messages logged to CAP are collected for assertions. tearDown stops the server unless
 * a test set server to null.
 */
package com.brinofen.protocol.tcp.imp;

import static org.junit.jupiter.api.Assertions.*;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HiCapSynServerTest {
	/**
	 * WORKDIR must be set: new File(null) throws NullPointerException and the class fails to
	 * initialise.
	 */
	static final File WORK = new File(System.getenv("WORKDIR"));
	static final File RECV = new File(WORK, "dat/cap/recv");
	static final File SEND = new File(WORK, "dat/cap/send");
	static final File CLIENT = new File("target/client");
	/**
	 * The host's logger is named after the server, CAP, so this is where the listener's messages
	 * arrive.
	 */
	static final Logger JUL = Logger.getLogger("CAP");

	HiDefaultServer server;
	int port;
	/**
	 * Server threads write this list through the handler and the tests read it; both sides lock
	 * the list.
	 */
	List<String> log = new ArrayList<String>();
	Handler logHandler = new Handler() {
		public void publish(LogRecord r) {
			synchronized (log) {
				log.add(r.getMessage());
			}
		}
		public void flush() {}
		public void close() {}
	};

	@BeforeEach
	void setUp() throws Exception {
		RECV.mkdirs();
		SEND.mkdirs();
		CLIENT.mkdirs();
		JUL.addHandler(logHandler);
	}

	@AfterEach
	void tearDown() throws Exception {
		JUL.removeHandler(logHandler);
		if (server != null)
			server.stop();
	}

	HiCapSynServer start(String... settings) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Host arguments are the server name, the listener class, then name=value settings that
		// the host applies through setters; preLen=4 matches the 4-digit prefix HiMessageInOut
		// writes by default.
		List<String> args = new ArrayList<String>(Arrays.asList("CAP", HiCapSynServer.class.getName(), "localPort=" + port, "preLen=4"));
		args.addAll(Arrays.asList(settings));
		HiDefaultServer host = new HiDefaultServer("CAP");
		HiCapSynServer listener = (HiCapSynServer) host.start(args.toArray(new String[0]));
		// Set only after start returns, so a start that throws leaves nothing for tearDown to
		// stop.
		server = host;
		return listener;
	}

	static byte[] file(File f, int size) throws Exception {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		b[0] = 'x';
		Files.write(f.toPath(), b);
		return b;
	}

	HiCapMultiThreadTester tester(HiCapMultiThreadTester.TYPE type, File f, int timeout) {
		HiCapMultiThreadTester tester = new HiCapMultiThreadTester();
		tester.setHost("127.0.0.1");
		tester.setPort(port);
		tester.setTimeout(timeout);
		tester.setFileName(f.getPath());
		tester.setTestType(type);
		return tester;
	}

	// runs the tester as its thread would and returns what it printed on stderr
	static String run(HiCapMultiThreadTester tester) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			tester.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	static HiByteBuffer request(String trsCod, String name, String errCod) throws Exception {
		DataModel model = new DataModel();
		model.setTrsCod(new HiByteBuffer(trsCod.getBytes()));
		model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
		model.setFilNam(new HiByteBuffer(name.getBytes()));
		model.setErrCod(new HiByteBuffer(errCod.getBytes()));
		// The empty string makes the first + a string concatenation; two HiByteBuffer operands
		// alone would not compile.
		return new HiByteBuffer((model.getTrsCod() + "" + model.getTrsDat() + model.getFilNam() + model.getErrCod()).getBytes());
	}

	static Socket timed(Socket socket) throws Exception {
		socket.setSoTimeout(5000);
		return socket;
	}

	static String read(HiMessageInOut io, Socket socket) throws Exception {
		HiByteBuffer b = new HiByteBuffer();
		// Reads one frame; at end of stream nothing is appended and the result is an empty string.
		io.read(socket.getInputStream(), b);
		return b.toString();
	}

	@Test
	void uploadStoresFilesByteForByte() throws Exception {
		start();
		for (int size : new int[] { 100, 20000 }) {
			File f = new File(CLIENT, "up" + size + ".bin");
			byte[] content = file(f, size);
			String out = run(tester(HiCapMultiThreadTester.TYPE.TEST_UPLOAD, f, 5000));
			assertArrayEquals(content, Files.readAllBytes(new File(RECV, f.getName()).toPath()));
			// The tester prints the return code on stderr; 999999 is what a finished transfer
			// reports in these tests.
			assertTrue(out.contains("返回码[999999]"), out);
		}
	}

	@Test
	void downloadSendsFilesByteForByte() throws Exception {
		start();
		for (int size : new int[] { 100, 20000 }) {
			byte[] content = file(new File(SEND, "down" + size + ".bin"), size);
			File f = new File(CLIENT, "down" + size + ".bin");
			String out = run(tester(HiCapMultiThreadTester.TYPE.TEST_DOWNLOAD, f, 5000));
			assertArrayEquals(content, Files.readAllBytes(f.toPath()));
			assertTrue(out.contains("返回码[999999]"), out);
		}
	}

	@Test
	void downloadRefusedOrMissing() throws Exception {
		start();
		HiMessageInOut io = new HiMessageInOut();
		file(new File(SEND, "kept.bin"), 100);
		try (Socket socket = timed(new Socket("127.0.0.1", port))) {
			io.write(socket.getOutputStream(), request("300003", "kept.bin", "000000"));
			// With error code 000000 no file data comes. The first frame is the eight zero bytes
			// that also follow the file data in the TLS download below.
			assertEquals(new String(new byte[8]), read(io, socket));
			// Offset 64 skips the 6-byte trade code, the 8-byte date and the 50-byte padded file
			// name, leaving the echoed error code.
			assertEquals("000000", read(io, socket).substring(64));
		}
		try (Socket socket = timed(new Socket("127.0.0.1", port))) {
			io.write(socket.getOutputStream(), request("300003", "missing.bin", "999999"));
			// For a missing file the server closes the connection without sending a frame, so read
			// returns 0.
			assertEquals(0, io.read(socket.getInputStream(), new HiByteBuffer()));
		}
		synchronized (log) {
			assertTrue(log.contains("java.lang.Exception: file not found"), log.toString());
		}
	}

	/**
	 * Needs Linux: lists this process's open descriptors under /proc/self/fd and compares their
	 * targets with f. Without /proc, listFiles gives null and the loop throws.
	 */
	static boolean opened(File f) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalFile().equals(f.getCanonicalFile()))
				return true;
		return false;
	}

	@Test
	void namesOutsideTheFoldersAndCutUploads() throws Exception {
		start();
		HiMessageInOut io = new HiMessageInOut();
		Files.write(new File(WORK, "secret.txt").toPath(), "secret".getBytes());
		// ../../../secret.txt resolved from dat/cap/send reaches WORKDIR/secret.txt, and
		// ../escape.txt resolved from dat/cap/recv would be dat/cap/escape.txt. Each request must
		// get its connection closed with no frame.
		for (String[] req : new String[][] { { "300003", "../../../secret.txt" }, { "300002", "../escape.txt" } }) {
			try (Socket socket = timed(new Socket("127.0.0.1", port))) {
				io.write(socket.getOutputStream(), request(req[0], req[1], "999999"));
				assertEquals(0, io.read(socket.getInputStream(), new HiByteBuffer()), req[1]);
			}
		}
		assertFalse(new File(WORK, "dat/cap/escape.txt").exists());

		File cut = new File(RECV, "cut.txt");
		try (Socket socket = timed(new Socket("127.0.0.1", port))) {
			io.write(socket.getOutputStream(), request("300002", cut.getName(), "999999"));
			assertEquals("R00000", read(io, socket));
			// The prefix 0100 announces 100 bytes, but only the 9 bytes of "cut short" follow
			// before the socket closes. The server must drop the upload and release the file.
			socket.getOutputStream().write("0100cut short".getBytes());
		}
		// Polls up to 100 times at 50 ms, five seconds in all, for the server to close the file.
		for (int i = 0; i < 100 && opened(cut); i++)
			Thread.sleep(50);
		assertFalse(opened(cut));
	}

	@Test
	void stopClosesPortAndPool() throws Exception {
		HiCapSynServer listener = start("minThreads=2", "maxThreads=3", "queueSize=4");
		// Reads the listener's package-visible pool. queueSize shows up as the remaining capacity
		// of the still-empty queue.
		assertEquals(2, listener.tp.getCorePoolSize());
		assertEquals(3, listener.tp.getMaximumPoolSize());
		assertEquals(4, listener.tp.getQueue().remainingCapacity());
		new Socket("127.0.0.1", port).close();
		server.stop();
		server = null;
		assertTrue(listener.tp.isShutdown());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
	}

	@Test
	void ipListServesOnlyListedAddresses() throws Exception {
		File ipList = new File(CLIENT, "ip.xml");
		Files.write(ipList.toPath(), "<IPList><IP>127.0.0.2</IP></IPList>".getBytes());
		start("ipLstFil=" + ipList.getPath());
		try (Socket refused = timed(new Socket("127.0.0.1", port))) {
			assertEquals(-1, refused.getInputStream().read());
		}
		server.stop();

		Files.write(ipList.toPath(), "<IPList><IP>127.0.0.1</IP></IPList>".getBytes());
		for (String setting : new String[] { "ipLstFil=" + ipList.getPath(), "ipLstFil=" }) {
			start(setting);
			File f = new File(CLIENT, "listed" + setting.length() + ".bin");
			file(f, 100);
			tester(HiCapMultiThreadTester.TYPE.TEST_UPLOAD, f, 5000).testUpload();
			assertTrue(new File(RECV, f.getName()).exists(), setting);
			server.stop();
		}
		server = null;

		HiException e = assertThrows(HiException.class, () -> start("ipLstFil=target/no-such-ip.xml"));
		// A list file that cannot be found makes start fail with code 212004, which begins the
		// exception message.
		assertTrue(e.getMessage().startsWith("212004"), e.getMessage());
	}

	@Test
	void sslModeSpeaksTls() throws Exception {
		File ks = new File("target/cap-test.p12");
		ks.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cap",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		start("sslMode=1", "identityKS=" + ks.getPath(), "keyPsw=secret1");
		java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
		trust.load(Files.newInputStream(ks.toPath()), "secret1".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		HiMessageInOut io = new HiMessageInOut();

		file(new File(SEND, "tls.bin"), 100);
		try (Socket socket = timed(tls.getSocketFactory().createSocket("127.0.0.1", port))) {
			io.write(socket.getOutputStream(), request("300003", "tls.bin", "999999"));
			// Download over TLS: the 100-byte file arrives in one frame, the client sends its
			// R00000 acknowledgement, then come the eight zero bytes and the response with 999999.
			assertEquals(new String(Files.readAllBytes(new File(SEND, "tls.bin").toPath())), read(io, socket));
			io.write(socket.getOutputStream(), new HiByteBuffer("R00000".getBytes()));
			assertEquals(new String(new byte[8]), read(io, socket));
			assertEquals("999999", read(io, socket).substring(64));
		}
		try (Socket socket = timed(tls.getSocketFactory().createSocket("127.0.0.1", port))) {
			io.write(socket.getOutputStream(), request("300002", "tls-up.txt", "999999"));
			assertEquals("R00000", read(io, socket));
			io.write(socket.getOutputStream(), new HiByteBuffer("over tls".getBytes()));
			// Upload over TLS: R00000 answers the request, R00001 acknowledges the first data
			// frame, and a frame of eight zero bytes ends the file.
			assertEquals("R00001", read(io, socket));
			io.write(socket.getOutputStream(), new HiByteBuffer(new byte[8]));
			assertEquals("999999", read(io, socket).substring(64));
		}
		assertEquals("over tls", new String(Files.readAllBytes(new File(RECV, "tls-up.txt").toPath())));
	}

	@Test
	void processSendsBodyToClientNamedBySky() throws Exception {
		HiCapSynServer listener = start();
		try (Socket socket = timed(new Socket("127.0.0.1", port))) {
			// Waits up to five seconds for the accepted connection to appear in the listener's
			// clients table.
			for (int i = 0; i < 100 && listener.clients.isEmpty(); i++)
				Thread.sleep(50);
			String clientId = (String) listener.clients.keys().nextElement();
			HiMessage msg = new HiMessage("CAP", null);
			msg.setBody(new HiByteBuffer("reply".getBytes()));
			HiMessageContext ctx = new HiMessageContext();
			ctx.setCurrentMsg(msg);
			// Three calls in turn: one with no SKY head item, one with an unknown client id, then
			// one with the connected client's id. Only the last call writes a frame.
			listener.process(ctx);
			msg.setHeadItem("SKY", "unknown");
			listener.process(ctx);
			msg.setHeadItem("SKY", clientId);
			listener.process(ctx);
			HiMessageInOut io = new HiMessageInOut();
			assertEquals("reply", read(io, socket));
			// After the body is delivered the connection is closed, so the next read sees end of
			// stream.
			assertEquals(0, io.read(socket.getInputStream(), new HiByteBuffer()));
		}
		synchronized (log) {
			assertTrue(log.contains("msg header:[SKY] not existed"), log.toString());
			assertTrue(log.contains("clientId:[unknown] not found client"), log.toString());
			assertTrue(log.stream().anyMatch(l -> l.startsWith("request [") && l.endsWith("[5] bytes: [reply]")), log.toString());
		}
	}
}
