// Stand-in for the framework's HiSSLHandler: a listener's TLS settings, handed on to javax.net.ssl.
package com.brinofen.protocol.tcp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class HiSSLHandler {
	private int sslMode;
	private String trustKS;
	private String identityKS;
	private String keyPsw;
	private String alg = "TLS";
	private int authFlag;
	private SSLContext context;

	public static HiSSLHandler getInstance() {
		return new HiSSLHandler();
	}

	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
	}

	public void setTrustKS(String trustKS) {
		this.trustKS = trustKS;
	}

	public void setIdentityKS(String identityKS) {
		this.identityKS = identityKS;
	}

	public void setKeyPsw(String keyPsw) {
		this.keyPsw = keyPsw;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public void setAuthFlag(int authFlag) {
		this.authFlag = authFlag;
	}

	public boolean isSSLMode() {
		return sslMode == 1;
	}

	public void init() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(identityKS), keyPsw.toCharArray());
		TrustManagerFactory tmf = null;
		if (trustKS != null) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustKS));
		}
		context = SSLContext.getInstance(alg);
		context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
	}

	public ServerSocketFactory getServerSocketFactory() {
		return context.getServerSocketFactory();
	}

	public void initServerSocket(ServerSocket serverSocket) {
		((SSLServerSocket) serverSocket).setNeedClientAuth(authFlag == 1);
	}

	private KeyStore load(String file) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, keyPsw.toCharArray());
		}
		return ks;
	}
}
