/*
 * Runs a TCP listener, with optional SSL, that accepts client connections, drops those not on an
 * optional IP list, and hands each accepted socket to a pooled worker that runs a file exchange.
 * The framework drives it in order: serverInit takes the logger and builds the pool, serverStart
 * opens the socket and starts the accept thread, and serverStop ends both. A worker reads a
 * request packet, receives file packets for code 300002 or stops at once for code 300003, then
 * passes the collected request to the server. For 300003 it can also stream a file back. Open
 * sockets sit in a shared map keyed by client id, so process can find a socket through the SKY
 * header.
 */
package com.brinofen.protocol.tcp.imp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.framework.imp.HiAbstractListener;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSSLHandler;
import com.brinofen.protocol.tcp.parser.HiIPXMLParser;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.stat.util.HiStats;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiResource;
import com.brinofen.util.HiStringManager;
import com.brinofen.util.HiThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import org.apache.commons.lang.StringUtils;

public class HiCapSynServer extends HiAbstractListener implements Runnable,IHandler {
	protected static HiStringManager sm = HiStringManager.getManager();

	/**
	 * Created in serverInit, so serverInit must run before serverStart. doRun and serverStop both
	 * use it.
	 */
	protected HiThreadPool tp;
	protected int maxThreads = 50;
	protected int minThreads = 5;
	protected int queueSize = 0;
	protected Thread listenThread = null;
	/**
	 * Stays null until setIpLstFil loads a list. While it is null, every client address is
	 * accepted.
	 */
	protected Set ipset;
	/**
	 * One framing instance does every read and write for all connections. setPreLen and
	 * setPreLenType configure it.
	 */
	protected HiMessageInOut msginout = new HiMessageInOut();
	protected HiSSLHandler sslHandler = HiSSLHandler.getInstance();
	protected int port;
	/**
	 * Read timeout in seconds. doRun turns it into milliseconds for each socket, so 30 gives 30000
	 * ms.
	 */
	protected int timeOut = 30;
	protected int backlog;
	protected ServerSocket serverSocket;
	/**
	 * Maps socket.toString() to the open Socket. Workers add their own entry, and the worker or
	 * process removes it.
	 */
	protected ConcurrentHashMap clients = new ConcurrentHashMap();
	protected HiDefaultServer server;
	protected String msgType;
	protected Logger log = null;
	/**
	 * Set to true in serverStart and false in serverStop. It both ends the accept loop and decides
	 * whether an accept failure is logged.
	 */
	protected boolean running = false;

	public void setSslMode(String sslMode) throws HiException{
		// The string is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException before the SSL handler sees it.
		sslHandler.setSslMode(Integer.parseInt(sslMode));
	}
	public void setTrustKS(String trustKS) throws HiException{
		sslHandler.setTrustKS(trustKS);
	}
	public void setIdentityKS(String identityKS) throws HiException{
		sslHandler.setIdentityKS(identityKS);
	}
	public void setKeyPsw(String keyPsw) throws HiException{
		sslHandler.setKeyPsw(keyPsw);
	}
	public void setAlg(String alg) throws HiException{
		sslHandler.setAlg(alg);
	}
	public void setAuthFlag(String authFlag) throws HiException{
		sslHandler.setAuthFlag(Integer.parseInt(authFlag));
	}
	/**
	 * Loads allowed client addresses from a resource. An empty or null name leaves filtering as it
	 * was. Repeated calls add to the same set rather than replacing it. Entries are compared with
	 * getHostAddress strings in doRun.
	 */
	public void setIpLstFil(String ipLstFil) throws Exception {
		if (StringUtils.isEmpty(ipLstFil)) {
			return;
		}
		if(ipset == null)
			ipset = new HashSet();
		HiIPXMLParser ipParser = new HiIPXMLParser();
		URL url = HiResource.getResource(ipLstFil);
		if (url == null)
			throw new HiException("212004", ipLstFil);
		ipset.addAll((ArrayList) ipParser.parse(url));
	}



	public void serverInit(ServerEvent event) throws HiException {
		
		log = event.getLog();
		server = (HiDefaultServer)event.getServer();

		// A queue size of 0 selects the pool overload that takes no queue size.
		if(queueSize != 0)
			tp = HiThreadPool.createThreadPool(server.getName(),minThreads,maxThreads,queueSize);
		else
			tp = HiThreadPool.createThreadPool(server.getName(),minThreads,maxThreads);
		
	}


	/**
	 * Body of the accept thread. An interrupt ends it quietly. Other failures are logged only
	 * while still running, because serverStop closes the server socket on purpose and that makes
	 * accept throw.
	 */
	public void run() {
		try{
			doRun();
		}
		catch(InterruptedException ie){
			;
		}
		catch(Throwable ex){
			if(running)
				log.error(ex, ex);
		}
	}


	/**
	 * Accept loop. It runs on the listener thread until running turns false, and each pass blocks
	 * in accept.
	 */
	public void doRun() throws IOException, InterruptedException {

	    for (;running;) {

	        Socket socket = serverSocket.accept();
	        String ip = socket.getInetAddress().getHostAddress();
	        // A rejected client is closed and the thread sleeps 100 ms before the next accept,
	        // which slows a flood of refused connects.
	        if (ipset != null && ! ipset.contains(ip)) {
				socket.close();
				Thread.sleep(100);
	            continue;
	        }

	        int port = socket.getPort();
	        if(log.isInfoEnabled())
				log.info("client [" + ip + "]:[" + port + "] connected");

            // Any later read on this socket that waits longer than the timeout throws a
            // SocketTimeoutException, which is an IOException.
            socket.setSoTimeout(timeOut * 1000);

	        HiInnerWorker innerWorker = new HiInnerWorker(socket);

	        // Retries the hand-off once a second while the pool refuses it. The accept thread
	        // stays blocked here, so no new clients are accepted until a thread frees up or the
	        // server stops. If it is interrupted while sleeping, the socket is closed and the
	        // client is dropped.
	        for (;;) {
		        try {
		            if (!running) {
		                log.info("!running");
		                socket.close();
		                break;
		            }
		            tp.execute(innerWorker);
		            break;
		        }
		        catch(RejectedExecutionException e) {
		            log.warn("Please increase maxThreads!");
		            Thread.yield();
		            try {
		                Thread.sleep(1000);
		            } catch(InterruptedException iex) { socket.close(); break; }
		        }
	        }
	    }
	
	}

	/**
	 * The socket is created before the thread, and running is set before start, so the loop's
	 * first check of running sees true. A failure to bind throws here and no thread is started.
	 */
	public void serverStart(ServerEvent event) throws HiException {

		serverSocket = createTcpEndpoint(port);
		listenThread = new Thread(this,"Listener:[" + port + "]");
		running = true;
		listenThread.start();
		
	}

	/**
	 * Does nothing unless running, so a second call, such as serverDestroy after serverStop, is
	 * harmless. running is cleared first so the accept exception caused by closing the socket is
	 * not logged.
	 */
	public void serverStop(ServerEvent event) throws HiException {
		
		if(running){
			running = false;
			if(listenThread != null)
				listenThread.interrupt();
			try{
				serverSocket.close();
			}
			catch(IOException ex){
				log.error(ex, ex);
			}

			// In-flight workers get up to 5 seconds to finish. An interrupt during that wait is
			// ignored.
			tp.shutdown();
			try {
				tp.awaitTermination(5, TimeUnit.SECONDS);
			}
			catch(InterruptedException e) {
				;
			}

		}
		
	}
	
	

	public void serverDestroy(ServerEvent event) throws HiException {
		serverStop(event);
	}


	public void serverPause(ServerEvent event) {
		
	}


	public void serverResume(ServerEvent event) {
		
	}




	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getMinThreads() {
		return minThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getLocalPort() {
		return port;
	}

	public void setLocalPort(int localPort) {
		this.port = localPort;
	}



	public void setPreLen(int preLen) {
		msginout.setPreLen(preLen);
	}

	public void setPreLenType(String preLenType) {
		msginout.setPreLenType(preLenType);
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Uses the SSL handler's factory when SSL mode is on and the handler supplies one, and the
	 * default plain factory otherwise. A backlog of 0 or less makes ServerSocket use its own
	 * default. The handler then configures the created socket. Any failure is wrapped as code
	 * 231208.
	 */
	private ServerSocket createTcpEndpoint(int port) throws HiException {
	    try {
	        ServerSocketFactory factory = null;
	        if(sslHandler != null && sslHandler.isSSLMode()) {
	            sslHandler.init();
	            factory = sslHandler.getServerSocketFactory();
	        }

	        if(factory == null)
	            factory = ServerSocketFactory.getDefault();
	        ServerSocket serverSocket = factory.createServerSocket(port,
	                backlog);

	        if(log.isInfoEnabled())
	            log.info("listen:[" + port + "] started");

	        if(sslHandler != null && sslHandler.isSSLMode())
	            sslHandler.initServerSocket(serverSocket);

	        return serverSocket;
	    } catch(Exception e) {
	        throw new HiException("231208", e.toString(), e);
	    }
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}


	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	
	
	/**
	 * Runs one client connection on a pool thread.
	 */
	class HiInnerWorker implements Runnable {
		private Socket socket;

		public HiInnerWorker(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Registers the socket under its toString value before the exchange. A duplicate key is
		 * only warned about and then overwritten. The two-argument remove in finally deletes the
		 * entry only if it still maps to this socket, so it does nothing once process has already
		 * removed it.
		 */
		public void run() {
			String clientId = null;
			try {
				clientId = socket.toString();
				if (clients.containsKey(clientId)) {
					log.warn("client:[" + clientId + "]");
				}
				clients.put(clientId, socket);
				doRun(clientId);
			} catch (InterruptedException e) {
				;
			} catch (Throwable ex) {
				log.error(ex, ex);
			} finally {
				clients.remove(clientId, socket);
			}

		}

		/**
		 * Receive phase: n counts exchanges, with 0 before the request and 1 after the file is
		 * opened. Each reply to a data packet echoes n. The phase ends at an end marker, on code
		 * 300003, or on any other code. After it, the request is processed and the reply is sent
		 * according to the code.
		 */
		public void doRun(String clientId) throws Exception {

			
		    try{
		    	
		    	          
		    	log.info(">>通讯开始");
		    
		        if (log.isDebugEnabled()) {	    
		    	    log.warn("doRun start");
		        }
		        
		    	// A 10 KB buffer is reused for every packet and cleared at the end of each pass.
		    	HiByteBuffer buf = new HiByteBuffer(1024 * 10);
	
		    	boolean isEnd = false;
			    int rdlen=0;
			    
		        HiMessage msg = new HiMessage(server.getName(), msgType);
		        int n = 0;
		        DataModel model = new DataModel();

			    
		        if (log.isDebugEnabled()) {   
		    	    log.debug("do while");
		        }
		        
			    while(!isEnd){
			    	
			        if (log.isDebugEnabled()) {   
			    	    log.debug("准备接受报文:");
			        }
			        
				    try {
				    	rdlen = msginout.read(socket.getInputStream(), buf);			    	
				    }
				    catch(IOException e) {
				        // The file is open only once n > 0, so it is closed only then. The socket
				        // is closed before the error is raised.
				        if(n > 0) model.closeFile();
				        if(socket.isConnected()){
							socket.close();
				        }
				        throw new HiException("231205","connector receive error", e);
				    }
				    
				    // A read of zero bytes closes everything and returns without calling the
				    // server, so nothing is processed for this connection.
				    if(rdlen == 0) {
				        if (log.isDebugEnabled()) {   
				    	    log.debug("rdlen == 0");
				        }
				        if(n > 0) model.closeFile();
				        if(socket.isConnected()){
							socket.close();
				        }
						log.info("heart check disconnected");
				        return;
				    }
					else{
						if(buf.getBytes()[0] == 0){
					        if (log.isDebugEnabled()) {   
							    log.debug("has 0x00");
					        }
					        else if (log.isDebugEnabled()) {   
							    log.debug("no 0x00");
					        }
						}
					}
					
				    //第一次交互
				    if(n == 0){
				        if (log.isDebugEnabled()) {   
				    	    log.debug("第一次交互");
				        }

				        log.info(String.format("收到请求报文[%d][%s]",rdlen,buf.toString()));
				    	
				    	// When the request cannot be unpacked, the client gets a 900012 reply and
				    	// the connection ends without processing.
				    	if(!model.upUnpackRequestFromClient(buf)){
					        if (log.isDebugEnabled()) {   
				    	        log.debug(model.print());
					        }
			    	        if (log.isDebugEnabled()) {   
					    	    log.debug(" socket write model.upPackSendFileNoToClient(900012)");
				            }
							msginout.write(socket.getOutputStream(),model.upPackSendFileNoToClient("900012"));
							socket.getOutputStream().flush();

							log.info(String.format("发送报文:[%s]",model.upPackSendFileNoToClient("900012")));

					        if (log.isDebugEnabled()) {   
							    log.debug("socket write end");
				            }
							socket.close();
				          
							return;
					    }

					    if (log.isDebugEnabled()) {   
				    	    log.debug(model.print());
					    }	
					    
					    // The transaction code is read only after a successful unpack. 300002
					    // opens a file under WORKDIR/dat/cap/recv/ and answers R00000.
					    if(model.getTrsCod().toString().equals("300002")){
					        if (log.isDebugEnabled()) {   					    	    
							    log.debug("openFile");
					        }

							model.setPath(System.getenv("WORKDIR") + "/dat/cap/recv/");

					        model.openFile();

						    
						    if (log.isDebugEnabled()) {
							    log.debug("socket write");						    	
						    }
						    
						    msginout.write(socket.getOutputStream(),model.upPackSendFileNoToClient("R00000"));
						    socket.getOutputStream().flush();  
						    
							log.info(String.format("发送报文:[%s]",model.upPackSendFileNoToClient("R00000")));

						    n ++;

					    }
					    else if(model.getTrsCod().toString().equals("300003")){
					        if (log.isDebugEnabled()) {  
								log.debug("300003 break");
					        }
							break;
					    }
					    else{
					        if (log.isDebugEnabled()) {  
								log.debug("TrsCod not 300002 or 300003");
					        }
							break;
					    }  
							
						
				    }
				    else if(n > 0 && buf.getBytes()[0] == 0x00 
				    		&& buf.getBytes()[1] == 0x00
				    		&& buf.getBytes()[2] == 0x00
				    		&& buf.getBytes()[3] == 0x00
				    		&& buf.getBytes()[4] == 0x00){
				    	// five leading zero bytes mark the end of the uploaded file
				        log.info(String.format("收到文件结束符[%d][%s]",rdlen,buf.toString()));


						if (log.isDebugEnabled()) {  					    					    
							log.debug("while:最后一次交互");
						}
			   
				        // This branch is reached only when n > 0, so five zero bytes in the first
				        // packet are read as a request, not as an end marker.
				        isEnd = true;				    	
					    model.closeFile();
					    break;
				    }
					else{
						
						
				        log.info(String.format("收到文件数据报文[%d][第%d包]",rdlen,n));

						if (log.isDebugEnabled()) {  
							log.debug(String.format("while:第n次交互 n:%d",n));
						}
					    // Each accepted data packet is answered with R plus n padded to five
					    // digits, so packet 1 gets R00001 and packet 12 gets R00012. A packet that
					    // fails to unpack ends the session with 900012 after closing the file.
					    if(!model.upUnpackRecvFileFromClient(buf)){
						    msginout.write(socket.getOutputStream(),model.upPackSendFileNoToClient("900012"));
							socket.getOutputStream().flush();    

							log.info(String.format("发送报文:[%s]",model.upPackSendFileNoToClient("900012")));

							model.closeFile();
							socket.close();
					        return;
					    }
					    else{
					    	msginout.write(socket.getOutputStream(),model.upPackSendFileNoToClient(String.format("R%05d",n)));
							socket.getOutputStream().flush();    		
							log.info(String.format("发送报文:[%s]",model.upPackSendFileNoToClient(String.format("R%05d",n))));

						    n++;
					    }		   
											    					      
					}
					if (log.isDebugEnabled()) {   
						log.debug("buf clear");
					}
				    // Without clearing, the next read would add to the bytes of this packet.
				    buf.clear();
	
			    }

		        if (log.isDebugEnabled()) {  
					log.debug("break while");
		        }
			   
			    if (log.isDebugEnabled()) {  	
					log.debug(String.format("ReqBuf:%s",model.getReqBuf().toString()));
			    } 
			    // Whatever the model collected as its request buffer becomes the message body sent
			    // into processing.
			    msg.setBody(model.getReqBuf());

		    
				if (log.isInfoEnabled()) {
		            String ip = socket.getInetAddress().getHostAddress();
					int port = socket.getPort();
					log.info(sm.getString(
							"HiPoolTcpConnector.receive00",
							msg.getRequestId(), ip, String.valueOf(port), String
									.valueOf(buf.length()), buf));
				}

				// The context is made current before processing. SKY carries the client id that
				// process uses to find this socket, and STM is the start time in milliseconds that
				// process uses for its wait statistic.
				HiMessageContext ctx = new HiMessageContext();
				HiMessageContext.setCurrentMessageContext(ctx);
				msg.setHeadItem("ECT","text/plain");
				msg.setHeadItem("SCH","rq");                    
				msg.setHeadItem("STM",new Long(System.currentTimeMillis()));
		    	msg.setHeadItem("SIP",socket.getInetAddress().getHostAddress());
				msg.setHeadItem("SKY",clientId);
				ctx.setCurrentMsg(msg);
		    	server.process(ctx);

		        if (log.isDebugEnabled()) {  	
					log.debug("process end");
					log.debug("msg.getbody()");
					log.debug(ctx.getCurrentMsg().getBody());
		        }
		        
		        // For 300002 the processed body is written straight back as the final reply.
		        if(model.getTrsCod().toString().equals("300002")){
		        	
		        	
		            if (log.isDebugEnabled()) {  		        	
		        		log.debug(String.format("上传完毕,返回给客户端:[%s]",ctx.getCurrentMsg().getBody().toString()));
		            }
		        	
			    	msginout.write(socket.getOutputStream(),(HiByteBuffer)ctx.getCurrentMsg().getBody());
					socket.getOutputStream().flush();
					log.info(String.format(
							"发送报文:[%s]",ctx.getCurrentMsg().getBody()));

				

		        }
		        else if(model.getTrsCod().toString().equals("300003")){//处理下载
		        	
		            if (log.isDebugEnabled()) {
			        	log.debug("处理下载");
		            }
			        
					// For 300003 the processed body is unpacked into the model, and its error code
					// decides whether a file is sent.
					model.dwUnpackMsgBody((HiByteBuffer)ctx.getCurrentMsg().getBody());
					
		            if (log.isDebugEnabled()) {
			        	log.debug("判断是否能发送");
			        	log.debug(model.print());
		            }
		    		// Any code other than 999999, once trimmed, sends only the closing message and
		    		// no file data.
		    		if(!model.getErrCod().toString().trim().equals("999999")){

		    	        if (log.isDebugEnabled()) {  
		    	    		log.debug("不可以发送");
		    	        }				

		    			msginout.write(socket.getOutputStream(),model.dwPackSendOverToClient());
						socket.getOutputStream().flush();	
						log.info(String.format(
								"发送报文:[%s]",model.dwPackSendOverToClient()));
						
			            if (log.isDebugEnabled()) {
			        		log.debug("不可以发送 2");
			            }
						
		    		}
		    		else{
		    			//可以发送
		    	        if (log.isDebugEnabled()) {  
		    	    		log.debug("可以发送");
		    	        }
		    			long no = 0;
		    			
		    			model.setPath(System.getenv("WORKDIR") + "/dat/cap/send/");
		    			model.openFile();
		                // The packet count comes from the model after the file under
		                // WORKDIR/dat/cap/send/ is opened. The do-while sends at least one packet
		                // even when the count is 0.
		                no = model.getCycleCount();
	    	            if (log.isDebugEnabled()) {  
	    		            log.debug("no:" + String.valueOf(no));
	    	            }
		    			long l = no;
		                if (log.isDebugEnabled()) {  		        		
		                	log.debug("发送第一包请求");
		                	}
		    			
		    			// The first packet is packed with R00000. Later packets use whatever error
		    			// code the model holds after unpacking the client's reply.
		    			model.setErrCod(new HiByteBuffer("R00000".getBytes()));
		    			
		                if (log.isDebugEnabled()) {  
		    			    log.debug("do");
		                }
		    			do{
		    		        if (log.isDebugEnabled()) {  
		    	    	    	// The packet number is l - no + 1. With a count of 3, no goes 3,
		    	    	    	// 2, 1, so the packets are numbered 1, 2, 3.
		    	    	    	log.debug(String.format("发送第%d包请求", l - no + 1));
		    		        }
		    		        
		           	    	HiByteBuffer fil = model.dwPackSendFileToClient(model.getErrCod().toString());
		            	    msginout.write(socket.getOutputStream(),fil);
		            	    socket.getOutputStream().flush();  	

							log.info(String.format("发送文件数据报文[%d][第%d包]",fil.length(),l-no+1));

		            	    
	            	        if (log.isDebugEnabled()) {  
		            	        log.debug("发送文件[" + fil.getBytes().length + "][" + fil.toString() + "]");
	            	        }
		            	    
		            	    
		                    HiByteBuffer b = new HiByteBuffer(1081);
		                    
				            if (log.isDebugEnabled()) {
			                    log.debug("接受客户端返回");
				            }
		                    // Each packet waits for one client reply of up to 1081 bytes before
		                    // the next is sent, so a client that stops replying trips the socket
		                    // timeout.
		                    msginout.read(socket.getInputStream(), b);
		                  
							log.info(String.format(
									"接受文件请求报文[%d][%s]",b.length(),b));

		                    
		                    
		                    model.dwUnpackRecvFileNoFromClient(b);	
		                        
		                    no --;
		            		if (log.isDebugEnabled()) {  		                    
		            		    log.debug(b.toString());
		            		}
		            		if (log.isDebugEnabled()) {  
		            	    	log.debug("no:" + String.valueOf(no));
		            	    	log.debug("RspCod:" + model.getErrCod().toString());		        
		            		}	        

		    			}while(no > 0);	    			
		                if (log.isDebugEnabled()) {  			
		    			    log.debug("closeFile");
		                }
		    			// The file is closed before the closing message is sent.
		    			model.closeFile();		    			
		                if (log.isDebugEnabled()) {  			
		    			    log.debug("发送结束报文");
		                }
		    			msginout.write(socket.getOutputStream(), model.dwPackSendOverToClient());
		    			socket.getOutputStream().flush();
		    			
						log.info(String.format("发送文件结束报文[%d][%s]",
								model.dwPackSendOverToClient().length(),
								model.dwPackSendOverToClient().toString()));

		    			
		                if (log.isDebugEnabled()) {  		    			
		    			    log.debug("结束报文发送完毕");
		                }
		    		}
	
		    		HiByteBuffer buf2 = new HiByteBuffer(1145);
		  	    	// After the file, or its refusal, the processed reply body is written as the
		  	    	// last message.
		  	    	msginout.write(socket.getOutputStream(),(HiByteBuffer)ctx.getCurrentMsg().getBody());
	    			socket.getOutputStream().flush();  	
					log.info(String.format(
							"发送返回报文:[%s]",ctx.getCurrentMsg().getBody()));

		            if (log.isDebugEnabled()) {  
	    		        log.debug(String.format("最后客户端返回:%s",buf2.toString()));
		            }
		        	
 	
		        }
			        
				
				// The socket is closed here on the normal path and in the catch block on failure.
				// The early returns above close it themselves.
				socket.close();
		        
		    }
		    catch(Exception e){
		    	// Failures are logged, the socket is closed, and the exception is rethrown
		    	// wrapped, so run logs it again at error level.
		    	log.error(e.toString());
				socket.close();
		    	throw new Exception(e);
		    }
			log.info("<<通讯结束");

		}




	}	







	/**
	 * Replies on a socket found through the SKY header. Missing SKY, or an id with no registered
	 * socket, only logs a warning and returns. Otherwise the entry is removed, the message is
	 * written, and the socket is closed.
	 */
	public void process(HiMessageContext context) throws HiException {
		
		log.warn("process start");
		HiMessage msg = context.getCurrentMsg();
		String clientId = msg.getHeadItem("SKY");

		if(clientId == null) {
			log.warn("msg header:[SKY] not existed");
			return;
		}

		Socket socket = (Socket)clients.get(clientId);
		if(socket == null) {
			log.warn("clientId:[" + clientId + "] not found client");
			return;
		}

		clients.remove(clientId);

		// Wait time runs from the STM header to now. For example, an STM of 1000 and a current
		// time of 1250 records 250 ms. Without STM, the start is now and the time is about 0.
		long l1 = System.currentTimeMillis();
		Long tmp = (Long) msg.getObjectHeadItem("STM");
		if(tmp != null)
			l1 = tmp.longValue();

		try {
			// Any IOException from the write or the close is rethrown as a HiException, which
			// skips the statistic and the log below.
			msginout.write(socket.getOutputStream(),msg);
			socket.close();
		} catch(IOException e) {
			throw HiException.makeException(e);
		}

		HiStats.getState(server.getName(), server.getName(), "CHNL", "TCPS:wait:" + socket).once(System.currentTimeMillis()-l1);
		if(log.isInfoEnabled()) {
			HiByteBuffer byteBuffer = (HiByteBuffer)msg.getBody();
			int port = socket.getPort();
			String ip = socket.getInetAddress().getHostAddress();
			log.info(sm.getString("HiPoolTcpConnector.send00",msg.getRequestId(),ip,String.valueOf(port),String.valueOf(byteBuffer.length()),byteBuffer));
		}
		
	}







	
}
