package com.dalvolin.gamemaster.engine.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共享的后台线程池
 */
public class ThreadPool {

	private static final AtomicInteger count = new AtomicInteger();

	/**
	 * Threads are made on demand and are daemons, so idle workers never keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "gamemaster-pool-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private ThreadPool() {
	}

	public static Executor getExecutor() {
		return executor;
	}
}
