// Stand-in for the framework's HiThreadPool: a pool that refuses work when all threads are busy and the queue is full.
package com.brinofen.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HiThreadPool extends ThreadPoolExecutor {
	private HiThreadPool(final String name, int min, int max, BlockingQueue<Runnable> queue) {
		super(min, max, 60, TimeUnit.SECONDS, queue, r -> new Thread(r, name));
	}

	public static HiThreadPool createThreadPool(String name, int min, int max) {
		return new HiThreadPool(name, min, max, new SynchronousQueue<Runnable>());
	}

	public static HiThreadPool createThreadPool(String name, int min, int max, int queueSize) {
		return new HiThreadPool(name, min, max, new ArrayBlockingQueue<Runnable>(queueSize));
	}
}
