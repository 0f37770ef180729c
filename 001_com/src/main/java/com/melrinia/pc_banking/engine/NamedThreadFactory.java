/*
 * Wraps another ThreadFactory, leaves thread creation to it and only renames each thread it
 * returns. With prefix "bridge", the threads are named bridge-1, bridge-2 and so on.
 */
package com.melrinia.pc_banking.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Дает потокам делегата имена вида "префикс-N", N с единицы.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final ThreadFactory delegate;
	/**
	 * AtomicInteger keeps numbers unique when several threads ask for new threads at once.
	 */
	private final AtomicInteger counter = new AtomicInteger(1);

	public NamedThreadFactory(String prefix, ThreadFactory delegate) {
		this.prefix = prefix;
		this.delegate = delegate;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = delegate.newThread(r);
		thread.setName(prefix + "-" + counter.getAndIncrement());
		return thread;
	}
}
