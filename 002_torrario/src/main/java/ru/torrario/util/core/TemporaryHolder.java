package ru.torrario.util.core;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * {@link Holder}, хранящий данные определенное время
 *
 * @param <K> тип ключа
 * @param <V> тип хранимого значения
 * @see Holder
 */
public abstract class TemporaryHolder<K,V> extends Holder<K,V> {
	
	/**
	 * Таймаут по умолчанию очистки
	 */
	public static final long DEFAULT_CLEAR_TIMEOUT = TimeUnit.MINUTES.toMillis(10L);

	/**
	 * Once more than this many milliseconds have passed since the last clear, the next read clears
	 * the holder.
	 */
	private final long clearTimeout;
	
	private long lastClearTime;

	/**
	 * Конструктор по умолчанию
	 */
	public TemporaryHolder() {
		this(DEFAULT_CLEAR_TIMEOUT);
	}

	/**
	 * Параметрычиский конструктор
	 * 
	 * @param map Инициализируемый список
	 */
	public TemporaryHolder(Map<K, V> map) {
		this(map, DEFAULT_CLEAR_TIMEOUT);
	}
	
	/**
	 * Параметрычиский конструктор
	 * 
	 * @param clearTimeout таймаут очистки
	 */
	public TemporaryHolder(long clearTimeout) {
		this.clearTimeout = clearTimeout;
		// The timer starts at construction, so with the default the first clear comes 600000 ms
		// later at the earliest.
		this.lastClearTime = System.currentTimeMillis();
	}
	
	public TemporaryHolder(Map<K, V> map, long clearTimeout) {
		super(map);
		this.clearTimeout = clearTimeout;
		this.lastClearTime = System.currentTimeMillis();
	}
	
	private void doClearHolder() {
		final Lock rl = r;
		rl.lock(); /* Получаем блокировку на чтение */
		try {
			long currentTime = System.currentTimeMillis();
			if (currentTime - TemporaryHolder.this.lastClearTime > TemporaryHolder.this.clearTimeout) {
				final Lock wl = w;
				rl.unlock(); // Снимаем блокировку с чтения
				wl.lock(); /* выставляем блокировку на запись */
				try {
					if (currentTime - TemporaryHolder.this.lastClearTime > TemporaryHolder.this.clearTimeout) {
						this.clear();
						TemporaryHolder.this.lastClearTime = currentTime;
					}
				} finally {
					// This is taken again before the other lock is released, because the outer
					// finally always calls unlock on it.
					rl.lock(); /* восстанавливаем блокировку чтения */
					wl.unlock(); /* снимаем блокировку на запись */
				}
			}
		} finally {
			rl.unlock(); /* Освобождаем блокировку чтения */
		}
	}
	
	@Override
	public V getValue(K key) {
		// Expiry is only checked on reads through this method, so if nothing is read, nothing is
		// cleared.
		this.doClearHolder(); /* производим проверку на целесообразность очистки */
		return super.getValue(key); /* производим получение значения */
	}
}
