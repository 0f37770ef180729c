/*
 * Allows one synchronization at a time: run marks the calling thread under LOCK, executes the
 * task, records the success time for the mounted client and always clears the mark; stop
 * interrupts that thread and isSynchProcess reports whether one is running.
 */
package com.melrinia.sinker;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Процесс синхронизации с банком. Пока он идет, изменяющие запросы и отключение БД клиента
 * запрещены (см. Handler). Синхронизацию выполняет {@link #run(Callable)}.
 */
public class Worker {

	private static final Object LOCK = new Object();
	/**
	 * Guarded by LOCK and non-null exactly while run is executing a task.
	 */
	private static Thread synchThread;
	/** Время последней успешной синхронизации по id клиента (одна установка ведет нескольких клиентов). */
	private static final Map<Long, Date> lastSyncTimes = new ConcurrentHashMap<>();

	private Worker() {
	}

	/**
	 * Выполняет шаг синхронизации в текущем потоке. Одновременно идет только одна синхронизация;
	 * время последней успешной синхронизации запоминается.
	 */
	public static <T> T run(Callable<T> sync) throws Exception {
		synchronized (LOCK) {
			// A second caller fails at once instead of waiting, even when it is the same thread.
			if (synchThread != null) {
				throw new SinkerException(4, "Синхронизация уже выполняется");
			}
			synchThread = Thread.currentThread();
		}
		try {
			T result = sync.call();
			// A time is stored only when call returned normally and the client id could be read,
			// so a failed task keeps the previous time.
			Long client = mountedClient();
			if (client != null)
				lastSyncTimes.put(client, new Date());
			return result;
		} finally {
			// Clearing in finally frees the slot even when the task throws.
			synchronized (LOCK) {
				synchThread = null;
			}
			// Сбрасываем прерывание, выставленное stop(), чтобы оно не досталось следующей задаче
			// потока.
			Thread.interrupted();
		}
	}

	public static boolean isSynchProcess() {
		synchronized (LOCK) {
			return synchThread != null;
		}
	}

	/**
	 * Прерывает идущую синхронизацию; если ее нет, ничего не делает.
	 */
	public static void stop() {
		synchronized (LOCK) {
			if (synchThread != null) {
				synchThread.interrupt();
			}
		}
	}

	/**
	 * Время последней успешной синхронизации подключенного клиента в этом запуске или null.
	 */
	public static Date getLastSyncTime() {
		Long client = mountedClient();
		return client == null ? null : lastSyncTimes.get(client);
	}

	private static Long mountedClient() {
		try {
			return ((IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase())).getClientIdFromSyncInfo();
		} catch (Exception e) {
			return null;
		}
	}
}
