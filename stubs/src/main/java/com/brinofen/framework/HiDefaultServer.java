// Stand-in for the framework's host server: starts one listener from the command line and stops it at shutdown.
package com.brinofen.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.framework.imp.HiAbstractListener;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

public class HiDefaultServer {
	private String name;
	private HiAbstractListener listener;
	private ServerEvent event;

	public HiDefaultServer(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// no business processing here: the current message stays the response
	public void process(HiMessageContext ctx) throws HiException {
	}

	// args: server name, listener class, then name=value settings
	public HiAbstractListener start(String[] args) throws Exception {
		listener = (HiAbstractListener) Class.forName(args[1]).newInstance();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			set(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		event = new ServerEvent(this, new Logger(name));
		listener.serverInit(event);
		listener.serverStart(event);
		return listener;
	}

	public void stop() throws HiException {
		listener.serverStop(event);
	}

	private void set(String setting, String value) throws HiException, IllegalAccessException {
		String setter = "set" + Character.toUpperCase(setting.charAt(0)) + setting.substring(1);
		for (Method m : listener.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				try {
					m.invoke(listener, m.getParameterTypes()[0] == int.class ? (Object) Integer.valueOf(value) : value);
				} catch (InvocationTargetException e) {
					throw HiException.makeException(e.getCause());
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final HiDefaultServer server = new HiDefaultServer(args[0]);
		server.start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (HiException e) {
				e.printStackTrace();
			}
		}));
	}
}
