/*
 * Runs onboarding tasks one at a time, in submission order, on a single named thread. getExecutor
 * lazily builds one shared instance, and execute submits a Runnable to the pool held in a static
 * field, which each constructor call overwrites.
 */
package com.fendenor.onboarding.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ExecutorService wrapper running onboarding tasks on a named thread pool
 */
public final class OnboardingThreadExecutor {
	private static ExecutorService threadPool;
	private int defaultPoolSize = 1;
	private static final Logger LOG = LogManager.getLogger(OnboardingThreadExecutor.class);

	private static class SingletonHolder {
		private static final OnboardingThreadExecutor INSTANCE = new OnboardingThreadExecutor();
	}

	public OnboardingThreadExecutor() {
		// Field initializers run before this body, so the pool size is 1.
		threadPool = Executors.newFixedThreadPool(defaultPoolSize, new NamedThreadFactory());
	}

	public class NamedThreadFactory implements ThreadFactory {
		final AtomicLong count = new AtomicLong(0);

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable);
			// The counter starts at 0, so threads are named ONBOARDING-THREAD-0, then -1.
			thread.setName("ONBOARDING-THREAD-" + count.getAndIncrement());
			return thread;
		}

	}

	public static OnboardingThreadExecutor getExecutor() {
		return SingletonHolder.INSTANCE;
	}

	public void shutdownExecutor() {
		LOG.info("shutdownExecutor called");
		if (threadPool != null) {
			// Queued tasks still run, but later submit calls are rejected.
			threadPool.shutdown();
			LOG.info("shutdownExecutor shutdown successfully");
		}
	}

	public <T> Future<T> execute(Runnable runnable) throws InterruptedException {
		if (threadPool != null) {
			// A Runnable's Future returns null from get, so it only signals completion.
			return (Future<T>) threadPool.submit(runnable);
		}
		return null;
	}
}
