// Stand-in for the framework's HiMessage: a message's head items and body.
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HiMessage {
	private String requestId;
	private Map<String, Object> headItems = new HashMap<String, Object>();
	private Object body;

	public HiMessage(String serverName, String msgType) {
		requestId = serverName + ":" + UUID.randomUUID();
	}

	public String getRequestId() {
		return requestId;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public Object getBody() {
		return body;
	}

	public void setHeadItem(String name, Object value) {
		headItems.put(name, value);
	}

	public String getHeadItem(String name) {
		return (String) headItems.get(name);
	}

	public Object getObjectHeadItem(String name) {
		return headItems.get(name);
	}
}
