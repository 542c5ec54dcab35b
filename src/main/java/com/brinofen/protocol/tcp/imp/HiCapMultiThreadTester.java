/*
 * Runs one load-test session per thread against a TCP file-transfer server, either uploading or
 * downloading one file. A caller sets the host, port, file name, test type and optionally the
 * timeout and log switch, then starts the thread, and run checks those settings before dispatching
 * to testDownload or testUpload. Each test opens its own socket and sends a header built from
 * DataModel fields. It then trades file chunks for per-chunk replies, reads a final response and
 * prints the six characters at offset 64 as the return code. Errors from either test are printed
 * with the thread id and end the whole JVM from run.
 */
package com.brinofen.protocol.tcp.imp;

import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class HiCapMultiThreadTester extends Thread{
	/**
	 * The two session kinds run dispatches on; a null type never reaches the dispatch because the
	 * start message calls toString on it first.
	 */
	public static enum TYPE{
		TEST_UPLOAD, TEST_DOWNLOAD
	};
	private String host = "";
	private int port = 0;
	private String filename = "";
	/**
	 * Read timeout in milliseconds, applied with setSoTimeout only after connect returns, so the
	 * connect call itself has no timeout here.
	 */
	private int timeout = 60000;
	boolean logswitch = false;		//这个开关在否时，程序更快
	TYPE type = null;
	public HiCapMultiThreadTester(){
		
	}
	public void setLogSwitch(boolean b){
		logswitch = b;
	}
	public boolean getLogSwitch(){
		return logswitch;
	}
	public void setFileName(String filename){
		// The name is trimmed here, so a null argument throws at this call rather than later in
		// run.
		this.filename = filename.trim();
	}
	public String getFileName(){
		return this.filename;
	}
	public void setHost(String host){
		this.host = host.trim();
	}
	public void setTimeout(int t){
		this.timeout = t;
	}
	public String getHost(){
		return this.host;
	}
	public void setPort(int port){
		this.port = port;
	}
	public int getPort(){
		return this.port;
	}
	public int getTimeout(){
		return this.timeout;
	}
	public void setTestType(TYPE t){
		this.type = t;
	}
	public TYPE getTestType(){
		return this.type;
	}
	/**
	 * A blank host, a port of 0 or a blank file name each exits the JVM with -1, so one
	 * misconfigured tester stops every tester thread in the process.
	 */
	public void run(){
		try{
			if (this.host.trim().equals("")){
				System.err.println("IP设置错误");
				System.exit(-1);
			}
			if (this.port == 0){
				System.err.println("端口设置错误");
				System.exit(-1);
			}
			if (this.filename.trim().equals("")){
				System.err.println("文件名设置错误");
				System.exit(-1);
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.err.println(String.format("线程号[%d] [%s] >>开始<< 测试类型[%s] 文件名[%s] 主机地址[%s] 端口[%d] ", 
					getId(),df.format(new Date()), this.type.toString(), this.filename, this.host, this.port));
			if (type == TYPE.TEST_UPLOAD){
				this.testUpload();
			}else if(this.type == TYPE.TEST_DOWNLOAD){
				this.testDownload();
			}else{
				System.err.println("测试类型设置错误");
				System.exit(-1);
			}
		}catch(Exception e){
			System.err.println(e.toString());
			System.exit(-1);
			e.printStackTrace();
		}
	}
	/**
	 * Requests a file, writes each received chunk to the local file, acknowledges every chunk,
	 * then reads one closing response.
	 */
	protected void testDownload() throws Exception{
		try{
			HiByteBuffer hibuf = new HiByteBuffer(1024*10);
			File f = new File(this.filename);
			int rd = 0;
			HiMessageInOut msginout = new HiMessageInOut();
			DataModel model = new DataModel();
			model.setTrsCod(new HiByteBuffer("300003".getBytes()));
			model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
			model.setFilNam(new HiByteBuffer(f.getName().getBytes()));
			model.setErrCod(new HiByteBuffer("999999".getBytes()));
			
			// FileOutputStream truncates an existing file, so a download always starts from an
			// empty file.
			if (!f.exists())
				f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			
			Socket socket = new Socket();
			SocketAddress addr = new InetSocketAddress(this.host, this.port);
	
			socket.connect(addr);
			socket.setSoTimeout(this.timeout);
			msginout.setPreLen(4);
			// The header is the four fields joined with no separators; for a file named a.txt it
			// is "300003" + "20130329" + "a.txt" + "999999", sent through msginout.
			String st = "";
			st += model.getTrsCod().toString();
			st += model.getTrsDat().toString();
			st += model.getFilNam().toString();
			st += model.getErrCod().toString();
			msginout.write(socket.getOutputStream(),new HiByteBuffer(st.getBytes()));
			socket.getOutputStream().flush();
			if (logswitch) System.out.println("st send:" + st);
			
			int n = 0;
	        while(true) {
	        	if (logswitch) System.out.println(String.format("第:%s", n));
	        	if (logswitch) System.out.println(String.format("开始接受报文"));
	        	hibuf.clear();
	        	// A non-positive result from read ends the loop, and so does a chunk whose first
	        	// byte is zero.
	        	rd = msginout.read(socket.getInputStream(),hibuf);
	        	if (rd > 0) {
	        		if (logswitch) System.out.println(String.format("收到[%d]字节",rd));
	        		if (hibuf.getBytes()[0] != (byte)0) {	        			
	        			// The whole buffer content is written, not a counted prefix, so every byte
	        			// msginout placed in hibuf lands in the file.
	        			fo.write(hibuf.getBytes());
	        			fo.flush();
	        			if (logswitch) System.out.println(String.format("File:[%s]",hibuf.toString()));
	        			if (logswitch) System.out.println(String.format("写文件完毕"));
	        			// Each chunk is acknowledged with its zero-based index, padded to five
	        			// digits: the fourth chunk sends "R00003".
	        			msginout.write(socket.getOutputStream(),new HiByteBuffer(String.format("R%05d", n).getBytes()));
	        			socket.getOutputStream().flush();
	        			if (logswitch) System.out.println(String.format("循环发送文件请求:R%05d",n));
	        		} else {
	        			if (logswitch) System.out.println(String.format("收到0x00退出信息"));
	        			break;
	        		}
	        	} else {
	        		if (logswitch) System.out.println(String.format("没有数据"));
	        		break;
	        	}
	        	n += 1;
	        }
        	if (logswitch) System.out.println(String.format("while end"));
	        fo.close();
			// n was incremented once more than the number of chunks written only when the loop
			// ended on a zero-byte chunk, which is why n-1 is logged.
			if (logswitch) System.out.println(String.format("一共%d包",n-1));
			hibuf.clear();
			// The closing response follows the end of the chunk stream on the same socket; with no
			// data before the timeout, read throws and the catch rethrows.
			int ln = msginout.read(socket.getInputStream(),hibuf);
			if (ln > 0) {
				if (logswitch) System.out.println(String.format("recv rsp:[%s][%s]", ln, hibuf.toString()));
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The return code is taken as the six characters at offset 64 of the response.
				String rspCod = hibuf.substr(64, 6);
				System.err.println(String.format("线程号[%d] [%s] >>结束<< 测试类型[%s] 文件名[%s] 返回码[%s]", 
						getId(),df.format(new Date()), this.type.toString(), this.filename, rspCod));
			}
			socket.close();
		}catch(Exception e){
			System.err.println(e.toString() + " id:" + getId());
			throw new Exception(e);
		}
	}
	
	/**
	 * Sends a header, then streams the file in chunks of up to 8192 bytes, waiting for a reply
	 * after each chunk, and ends with a terminator frame.
	 */
	protected void testUpload() throws Exception{
		try{
			HiMessageInOut msginout = new HiMessageInOut();
			byte[] buf = new byte[10240];
			HiByteBuffer hibuf = new HiByteBuffer();
			File f = new File(this.filename);
			FileInputStream fi = new FileInputStream(f);
			DataModel model = new DataModel();
			msginout.setPreLen(4);
			if (! f.exists()) {
				if (logswitch) System.out.println("没有找到文件");
				return;
			}
			if (logswitch) System.out.println(String.format("文件长度[%d]",f.length()));
			int rd = 0;
			Socket socket = new Socket();
			SocketAddress addr = new InetSocketAddress(this.host, this.port);
			socket.connect(addr);
			socket.setSoTimeout(this.timeout);
			model.setTrsCod(new HiByteBuffer("300002".getBytes()));
			model.setTrsDat(new HiByteBuffer("20130329".getBytes()));
			model.setFilNam(new HiByteBuffer(f.getName().getBytes()));
			model.setErrCod(new HiByteBuffer("999999".getBytes()));
			model.setMercId(new HiByteBuffer("310102501205126".getBytes()));
			model.setRsaId(new HiByteBuffer("IDIDIDIDIDIDIDIDIDIDIDIDIDIDID".getBytes()));
			// This header is written straight to the socket with a literal "0070" in front, rather
			// than through msginout as in the download test.
			String st = "0070";
			st += model.getTrsCod();
			st += model.getTrsDat();
			st += model.getFilNam();
			st += model.getErrCod();
			socket.getOutputStream().write(st.getBytes());
			socket.getOutputStream().flush();
			if (logswitch) System.out.println(String.format("send[%d]:[%s]",st.length(), st));
			if (logswitch) System.out.println(String.format("准备接受返回]"));
			byte[] bl = new byte[4];
			// The server's reply to the header is read as up to 4 bytes and then up to 10240 more;
			// its contents are only logged, never checked.
			rd = socket.getInputStream().read(bl);
			if (rd > 0 && logswitch) System.out.println(String.format("st recv1[%d]:[%s]",rd,
					new HiByteBuffer(bl).toString()));
			rd = socket.getInputStream().read(buf);
			if (rd > 0 && logswitch) System.out.println(String.format("st recv2[%d]:[%s]",rd,
					new HiByteBuffer(buf).toString()));
			byte[] filbuf = new byte[8192];
			// Space padding means the logged content of a short chunk shows spaces after the real
			// data instead of bytes from the previous read.
			Arrays.fill(filbuf, (byte)' ');
			int l = 0;
			int n = 1;
			while ((l = fi.read(filbuf)) > 0) {
				if (logswitch) System.out.println(String.format("读取[%d]",l));
				if (logswitch) System.out.println(String.format("内容[%s]", new HiByteBuffer(filbuf).toString()));
				if (l > 0) {
					HiByteBuffer sd = new HiByteBuffer(9317); 
					// Each frame is a four-digit decimal length followed by that many file bytes:
					// a 500-byte final chunk is sent as "0500" plus 500 bytes, and a full one as
					// "8192" plus 8192 bytes.
					sd.append(String.format("%04d",l));
					sd.append(filbuf, 0, l);
					if (logswitch) System.out.println(String.format("发送第[%d]包",n));
					socket.getOutputStream().write(sd.getBytes());
					socket.getOutputStream().flush();
					if (logswitch) System.out.println(String.format("发送[%d]:[%d][%s]",n,sd.getBytes().length,sd));
					HiByteBuffer rs = new HiByteBuffer();
					// Waiting for one reply per chunk before the next read lets the server pace
					// the upload.
					rd = msginout.read(socket.getInputStream(),rs);
					if (rd > 0 && logswitch) System.out.println(String.format("接受1[%d]:[%d][%s]",n,rd,rs.toString()));
					Arrays.fill(filbuf, (byte)' ');
					n += 1;
				}
			}
			// The terminator keeps the chunk shape: the length "0008" followed by eight zero
			// bytes.
			byte[] over = new byte[]{'0','0','0','8',0,0,0,0,0,0,0,0};
			socket.getOutputStream().write(over);
			socket.getOutputStream().flush();
			if (logswitch) System.out.println("over send:"+new String(over));
			hibuf.clear();
			rd = msginout.read(socket.getInputStream(), hibuf);
			if (rd > 0) {
				if (logswitch) System.out.println(String.format("over recv1[%d]:[%s]",rd, hibuf.toString()));
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The same offset-64, six-character field as in the download test is reported as
				// the return code.
				String rspCod = hibuf.substr(64, 6);
				System.err.println(String.format("线程号[%d] [%s] >>结束<< 测试类型[%s] 文件名[%s] 返回码[%s]", 
						getId(),df.format(new Date()), this.type.toString(), this.filename, rspCod));
			}
			socket.close();
		}catch(Exception e){
			System.err.println(e.toString() + " id:" + getId());
			throw new Exception(e);
		}
	}
}
