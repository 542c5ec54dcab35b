// Stand-in for the framework's ServerEvent: the host and its log, handed to a listener.
package com.brinofen.framework.event;

import com.brinofen.framework.HiDefaultServer;
import com.brinofen.hilog4j.Logger;

public class ServerEvent {
	private HiDefaultServer server;
	private Logger log;

	public ServerEvent(HiDefaultServer server, Logger log) {
		this.server = server;
		this.log = log;
	}

	public HiDefaultServer getServer() {
		return server;
	}

	public Logger getLog() {
		return log;
	}
}
