/*
 * Manual client checks for a file transfer service over TCP, plus RSA and SHA-1 self-checks.
 * testDownload and testUpload each send a request header prefixed by its four-digit decimal
 * length. They then exchange length-prefixed packets with the server and finish with a closing
 * message. Each message is built by joining fixed-width DataModel fields, so the field widths
 * decide whether the prefixes stay correct. main instead starts one HiCapMultiThreadTester thread
 * per file, configured from the command line, and test must run before testSign because it fills
 * the key fields that testSign reads.
 */
package com.brinofen.protocol.tcp.imp;

import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

public class test {
	/**
	 * Receives a file from the server packet by packet into a local file, acknowledging each
	 * packet, and prints exceptions on stderr instead of rethrowing them.
	 */
	protected static void testDownload() throws Exception {
		try {
			byte[] buf = new byte[1024 * 10];
			File f = new File("c:\\download.txt");
			int rd = 0;
			DataModel model = new DataModel();
			model.setTrsCod(new HiByteBuffer("300003".getBytes()));
			model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
			model.setFilNam(new HiByteBuffer(
					"test.txt                                          "
							.getBytes()));
			model.setErrCod(new HiByteBuffer("999999".getBytes()));
			model.setMercId(new HiByteBuffer("310102501205126".getBytes()));
			model.setRsaId(new HiByteBuffer("IDIDIDIDIDIDIDIDIDIDIDIDIDIDID"
					.getBytes()));

			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream fo = new FileOutputStream(f);
			Socket socket = new Socket("192.168.56.2", 30000);
			// The prefix is the body length: 6 (code) + 8 (date) + 50 (padded file name) + 6
			// (error code) + 15 + 30 = 115 bytes.
			String st = "0115";
			st += model.getTrsCod().toString();
			st += model.getTrsDat().toString();
			st += model.getFilNam().toString();
			st += model.getErrCod().toString();
			st += model.getMercId().toString();
			st += model.getRsaId().toString();
			socket.getOutputStream().write(st.getBytes());
			System.out.println("st send:" + st);

			int n = 1;
			int prelen = 0;
			byte[] bl = new byte[4];
			boolean isExit = false;
			while (true) {
				System.out.println(String.format("第:%s", n));
				int tmp = 0;
				System.out.println(String.format("开始接受报文"));
				// Each packet starts with a four-character decimal length; a read returning 0 or
				// -1 ends the outer loop.
				rd = socket.getInputStream().read(bl, 0, 4);
				if (rd > 0) {
					System.out.println(String.format("recv prelen[%d]:[%s]", rd,
							new HiByteBuffer(bl).toString()));
					// For example, the bytes "8192" give prelen 8192; non-digit text throws
					// NumberFormatException, which the outer catch prints.
					prelen = Integer
							.valueOf(new HiByteBuffer(bl).toString());
					HiByteBuffer filbuf = new HiByteBuffer(1024 * 1024);
					// Keeps reading until at least prelen bytes have arrived or the stream ends;
					// tmp counts bytes of the current packet only and is reset for each packet.
					while (true) {
						rd = socket.getInputStream().read(buf);
						// a leading 0x00 byte signals the end of the transfer
						if (buf[0] == 0) {
							System.out.println(String.format("收到0x00退出信息"));
							isExit = true;
						} else {
							System.out.println(String.format("没0x00退出信息"));
						}
						tmp = tmp + rd;
						System.out.println(String.format("while rd[%d]", rd));
						if (rd > 0) {
							System.out.println(String.format(
									"fl recv1[%d]:[%s]", rd,
									new HiByteBuffer(buf).toString()));
							filbuf.append(buf, 0, rd);
						}
						if(tmp >= prelen || rd < 0){
							break;
						}
					}

					// An end marker stops the session before the packet is written or
					// acknowledged.
					if (isExit) {
						break;
					}

					System.out.println(String.format("File:[%s]",
							filbuf.toString()));
					fo.write(filbuf.getBytes(), 0, 8192);
					fo.flush();
					System.out.println(String.format("写文件完毕"));

					// Acknowledges the packet with "0006" plus the six-character code, 10 bytes in
					// all.
					model.setErrCod(new HiByteBuffer("R00000".getBytes()));
					String fl = "0006";
					fl += model.getErrCod();
					socket.getOutputStream().write(fl.getBytes());
					System.out.println("fl send:" + fl);

					n++;
				} else {
					System.out.println(String.format("没有prelen"));
					break;
				}
			}

			System.out.println(String.format("while end"));
			fo.close();
			System.out.println(String.format("一共%d包", n));

			model.setErrCod(new HiByteBuffer("999999".getBytes()));
			// Closing message of 6 + 8 + 50 + 6 = 70 bytes, which leaves out the merchant and RSA
			// id fields sent in the request.
			String rsp = "0070";
			rsp += model.getTrsCod().toString();
			rsp += model.getTrsDat().toString();
			rsp += model.getFilNam().toString();
			rsp += model.getErrCod().toString();
			socket.getOutputStream().write(rsp.getBytes());
			System.out.println("rsp send:" + rsp);
			socket.close();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Sends a local file in 8192-byte packets and reads two replies after the header, after every
	 * packet and after the end marker; any failure is rethrown wrapped in a new Exception.
	 */
	protected static void testUpload() throws Exception {
		try {
			byte[] buf = new byte[1024 * 10];
			File f = new File("c:\\upload.txt");
			FileInputStream fi = new FileInputStream(f);
			DataModel model = new DataModel();
			if (!f.exists()) {
				System.out.println("没有找到文件");
				return;
			} else {
				System.out.println(String.format("文件长度[%d]", f.length()));
			}
			int rd = 0;
			Socket socket = new Socket("192.168.56.2", 30000);
			model.setTrsCod(new HiByteBuffer("300002".getBytes()));
			model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
			model.setFilNam(new HiByteBuffer(
					"upload.txt                                        "
							.getBytes()));
			model.setErrCod(new HiByteBuffer("999999".getBytes()));
			model.setMercId(new HiByteBuffer("310102501205126".getBytes()));
			model.setRsaId(new HiByteBuffer("IDIDIDIDIDIDIDIDIDIDIDIDIDIDID"
					.getBytes()));
			String st = "0115";
			st += model.getTrsCod();
			st += model.getTrsDat();
			st += model.getFilNam();
			st += model.getErrCod();
			st += model.getMercId();
			st += model.getRsaId();
			socket.getOutputStream().write(st.getBytes());
			System.out.println(String.format("send[%d]:[%s]", st.length(), st));
			// Each read takes whatever bytes have arrived, so the two reads only drain up to two
			// server replies and print them without parsing.
			rd = socket.getInputStream().read(buf);
			if (rd > 0) {
				System.out.println(String.format("st recv1[%d]:[%s]", rd, new HiByteBuffer(buf).toString()));
			}
			rd = socket.getInputStream().read(buf);
			if (rd > 0) {
				System.out.println(String.format("st recv2[%d]:[%s]", rd, new HiByteBuffer(buf).toString()));
			}

			byte[] filbuf = new byte[1024 * 8];
			// The space fill means a final short read still goes out as a full 8192-byte body; for
			// example, a 100-byte tail is padded with 8092 spaces, which keeps the fixed "8192"
			// prefix true.
			Arrays.fill(filbuf, (byte) ' ');
			int l = 0;
			int n = 1;
			while ((l = fi.read(filbuf)) > 0) {
				System.out.println(String.format("读取[%d]", l));
				System.out.println(String.format("内容[%s]", new HiByteBuffer(
						filbuf).toString()));
				if (l > 0) {
					HiByteBuffer sd = new HiByteBuffer(9317);
					sd.append("8192");
					sd.append(filbuf);
					System.out.println(String.format("发送第[%d]包", n));
					socket.getOutputStream().write(sd.getBytes());
					System.out.println(String.format("发送[%d]:[%d][%s]", n,
							sd.getBytes().length, sd));
					rd = socket.getInputStream().read(buf);
					if (rd > 0) {
						System.out.println(String.format("接受1[%d]:[%d][%s]", n,
								rd, new HiByteBuffer(buf).toString()));
					}
					rd = socket.getInputStream().read(buf);
					if (rd > 0) {
						System.out.println(String.format("接受2[%d]:[%d][%s]", n,
								rd, new HiByteBuffer(buf).toString()));
					}
					// Refilled after each send so bytes from a longer earlier chunk do not remain
					// in a shorter later one.
					Arrays.fill(filbuf, (byte) ' ');
					n++;
				}
			}
			// End marker: the prefix "0008" followed by eight zero bytes; on the receiving side,
			// testDownload treats a body whose first byte is 0x00 as the end.
			byte[] over = new byte[] { '0', '0', '0', '8', 0, 0, 0, 0, 0, 0, 0, 0 };
			socket.getOutputStream().write(over);
			System.out.println("over send:" + new String(over));
			rd = socket.getInputStream().read(buf);
			if (rd > 0) {
				System.out.println(String.format("over recv1[%d]:[%s]", rd,
						new HiByteBuffer(buf).toString()));
			}
			rd = socket.getInputStream().read(buf);
			if (rd > 0) {
				System.out.println(String.format("over recv2[%d]:[%s]", rd,
						new HiByteBuffer(buf).toString()));
			}
			socket.close();
		} catch (Exception e) {
			throw (new Exception(e));
		}
	}

	/**
	 * Set by test and read by testSign; both stay null until test has run.
	 */
	private String publicKey;

	private String privateKey;

	/**
	 * Generates a fresh RSA key pair, stores both keys in the fields, and checks a public-key
	 * encrypt and private-key decrypt round trip by printing the input beside the result.
	 */
	private void test(String input) throws Exception {
		// 初始化密钥
		// 生成密钥对
		Map<String, Object> keyMap = RSACoder.initKey();

		// 公钥
		publicKey = RSACoder.getPublicKey(keyMap);

		// 私钥
		privateKey = RSACoder.getPrivateKey(keyMap);
		System.err.println("公钥: \n\r" + publicKey);
		System.err.println("私钥： \n\r" + privateKey);

		System.err.println("公钥加密——私钥解密");
		String inputStr = input;
		byte[] data = inputStr.getBytes();

		byte[] encodedData = RSACoder.encryptByPublicKey(data, publicKey);

		byte[] decodedData = RSACoder.decryptByPrivateKey(encodedData,
				privateKey);

		String outputStr = new String(decodedData);
		System.err.println("加密前: " + inputStr + "\n\r" + "解密后: " + outputStr);
	}

	/**
	 * Checks the reverse direction, private-key encrypt and public-key decrypt, then signing and
	 * verification; the key fields must already be set by test.
	 */
	private void testSign(String input) throws Exception {
		// 加密
		System.err.println("私钥加密——公钥解密");
		String inputStr = input;
		byte[] data = inputStr.getBytes();
		byte[] encodedData = RSACoder.encryptByPrivateKey(data, privateKey);
		System.err
				.println(String.format("加密前长度[%d] 加密后长度[%d]: ", data.length,
						encodedData.length));

		System.err.println("加密前: " + Arrays.toString(inputStr.getBytes())
				+ "\n\r" + "加密后: " + Arrays.toString(encodedData));

		byte[] decodedData = RSACoder.decryptByPublicKey(encodedData, publicKey);

		String outputStr = new String(decodedData);
		System.err.println("加密前: " + inputStr + "\n\r" + "解密后: " + outputStr);

		System.err.println("私钥签名——公钥验证签名");
		// 产生签名
		byte[] bb = new byte[] { '8', 0, 0, 0, '0', 0x0f, 0, '=',
				0x15 };
		String sign = RSACoder.sign(bb, privateKey);
		System.err.println("签名:\r" + sign);
		// Appending text changes the signature, so the verify call below runs against a modified
		// signature and the printed status reflects that.
		sign = sign + "1 ";

		// 验证签名
		boolean status = RSACoder.verify(bb, publicKey, sign);
		System.err.println("状态:\r" + status);

		System.err.println("状态:\r" + Arrays.toString(bb));
		System.err.println("状态:\r" + sign);
	}

	/**
	 * Hashes a fixed string with SHA-1 through HiCapEncrypt, prints the result and returns it.
	 */
	private String testSHA1() {
		String test1 = "我要测试,我要测试";
		HiCapEncrypt enc = new HiCapEncrypt();
		String c = enc.Encrypt(test1, "SHA-1");
		System.out.println(c);
		return c;
	}

	public static void main(String[] args) throws IOException,
			InterruptedException, Exception {
		try {
			// Arguments are mode, directory, host, port, timeout, log switch, then the file names
			// for download; fewer than six prints usage and exits with -1.
			if (args.length < 6) {
				System.err
						.println("useage:download\n\ttest download recvdir host port timeout logswitch file1 file2 file3 file4 ...");
				System.err
						.println("useage:upload\n\ttest upload senddir host port timeout logswitch ");

				System.exit(-1);
			}
			File f = new File(args[1]);
			System.err.println("测试目录:" + f.getPath());
			String[] fileList = null;
			if (!f.isDirectory()) {
				System.err.println(String.format("参数2不为目录[%s]", args[1]));
				System.exit(-1);
			}
			if (args[0].trim().equals("download")) {
				// Download starts one tester thread per name from the seventh argument on, so
				// three names give three threads and exactly six arguments start none.
				for (int i = 6; i < args.length; i++) {
					HiCapMultiThreadTester tester = new HiCapMultiThreadTester();
					tester.setHost(args[2]);
					tester.setPort(Integer.valueOf(args[3]));
					tester.setTimeout(Integer.valueOf(args[4]));
					// Logging is on only for the exact text "true" after trimming; any other value
					// turns it off.
					if (args[5].trim().equals("true")) {
						tester.setLogSwitch(true);
					} else {
						tester.setLogSwitch(false);
					}
					tester.setFileName(f.getPath() + "/" + args[i]);
					tester.setTestType(HiCapMultiThreadTester.TYPE.TEST_DOWNLOAD);
					tester.start();
					// The 100 ms pause staggers thread starts; main returns without joining the
					// threads.
					Thread.sleep(100);
				}
				return;
			}
			else if (args[0].trim().equals("upload")) {
				// Upload sends every entry listed in the directory, one thread each.
				fileList = f.list();
				for (int i = 0; i < fileList.length; i++) {
					HiCapMultiThreadTester tester = new HiCapMultiThreadTester();
					tester.setHost(args[2]);
					tester.setPort(Integer.valueOf(args[3]));
					tester.setTimeout(Integer.valueOf(args[4]));
					if (args[5].trim().equals("true")) {
						tester.setLogSwitch(true);
					} else {
						tester.setLogSwitch(false);
					}
					tester.setFileName(f.getPath() + "/"+ fileList[i]);
					tester.setTestType(HiCapMultiThreadTester.TYPE.TEST_UPLOAD);
					tester.start();
					Thread.sleep(100);
				}
				return;
			} 
			else {
				System.err
				.println("useage:download\n\ttest download recvdir host port timeout logswitch file1 file2 file3 file4 ...");
				System.err
						.println("useage:upload\n\ttest upload senddir host port timeout logswitch ");

				System.exit(-1);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			System.exit(-1);

		}
	}
}
