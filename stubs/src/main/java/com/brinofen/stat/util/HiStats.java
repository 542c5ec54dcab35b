// Stand-in for the framework's HiStats: counts the calls of a named state and adds up their time.
package com.brinofen.stat.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HiStats {
	private static ConcurrentHashMap<String, HiStats> states = new ConcurrentHashMap<String, HiStats>();
	private AtomicLong count = new AtomicLong();
	private AtomicLong time = new AtomicLong();

	public static HiStats getState(String server, String name, String type, String item) {
		String key = server + "/" + name + "/" + type + "/" + item;
		states.putIfAbsent(key, new HiStats());
		return states.get(key);
	}

	public void once(long millis) {
		count.incrementAndGet();
		time.addAndGet(millis);
	}
}
