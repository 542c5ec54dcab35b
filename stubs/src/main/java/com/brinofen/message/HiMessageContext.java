// Stand-in for the framework's HiMessageContext: the message a thread is working on.
package com.brinofen.message;

public class HiMessageContext {
	private static ThreadLocal<HiMessageContext> current = new ThreadLocal<HiMessageContext>();
	private HiMessage currentMsg;

	public static void setCurrentMessageContext(HiMessageContext ctx) {
		current.set(ctx);
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
