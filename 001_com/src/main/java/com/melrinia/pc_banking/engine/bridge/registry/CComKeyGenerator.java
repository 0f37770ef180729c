/*
 * Collects keyboard entropy between start and the following putKey calls. Each press appends the
 * key code and the nanosecond interval since the previous press. After 32 presses the bytes are
 * passed to setSeed of a new SecureRandom, and the buffer is dropped. Both methods synchronize on
 * the single instance, so concurrent presses are recorded one at a time.
 */
package com.melrinia.pc_banking.engine.bridge.registry;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Сбор энтропии с клавиатуры для генерации ключа (Крипто-КОМ): код каждой нажатой клавиши и
 * интервал от предыдущего нажатия. Собранная энтропия добавляется в системный генератор
 * случайных чисел ({@link SecureRandom#setSeed}: у NativePRNG она подмешивается в общий для всех
 * экземпляров поток), из которого затем генерируется ключевая пара.
 */
public class CComKeyGenerator {

	/**
	 * Число нажатий, после которого энтропия собрана.
	 */
	private static final int KEYS_REQUIRED = 32;

	private static final CComKeyGenerator INSTANCE = new CComKeyGenerator();

	private ByteArrayOutputStream entropy;
	private int pressed;
	private long lastPress;

	private CComKeyGenerator() {
	}

	public static CComKeyGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * Начинает сбор заново.
	 */
	public synchronized void start() {
		entropy = new ByteArrayOutputStream();
		pressed = 0;
		lastPress = System.nanoTime();
	}

	/**
	 * Учитывает нажатие клавиши.
	 *
	 * @param key код клавиши
	 * @return сколько нажатий еще нужно; 0 - энтропия собрана и передана генератору
	 */
	public synchronized int putKey(int key) {
		// A null buffer means start was never called or the last collection already finished;
		// either way, start must come first.
		if (entropy == null) {
			throw new IllegalStateException("Сбор случайных данных для генерации ключа не начат");
		}
		long now = System.nanoTime();
		long interval = now - lastPress;
		lastPress = now;
		// Four key-code bytes, lowest first, then eight interval bytes: 12 bytes per press, 384
		// bytes for 32 presses.
		for (int i = 0; i < 4; i++) {
			entropy.write(key >>> (i * 8));
		}
		for (int i = 0; i < 8; i++) {
			entropy.write((int) (interval >>> (i * 8)));
		}
		pressed++;
		if (pressed < KEYS_REQUIRED) {
			return KEYS_REQUIRED - pressed;
		}
		new SecureRandom().setSeed(entropy.toByteArray());
		// Clearing the buffer makes any further putKey fail until start is called again.
		entropy = null;
		return 0;
	}
}
