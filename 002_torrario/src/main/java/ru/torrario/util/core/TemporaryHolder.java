package ru.torrario.util.core;

import java.util.Map;
import java.util.concurrent.TimeUnit;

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
		r.lock(); /* Получаем блокировку на чтение */
		try {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastClearTime > clearTimeout) {
				r.unlock(); // Снимаем блокировку с чтения
				w.lock(); /* выставляем блокировку на запись */
				try {
					if (currentTime - lastClearTime > clearTimeout) {
						clear();
						lastClearTime = currentTime;
					}
				} finally {
					// This is taken again before the other lock is released, because the outer
					// finally always calls unlock on it.
					r.lock(); /* восстанавливаем блокировку чтения */
					w.unlock(); /* снимаем блокировку на запись */
				}
			}
		} finally {
			r.unlock(); /* Освобождаем блокировку чтения */
		}
	}
	
	@Override
	public V getValue(K key) {
		// Expiry is only checked on reads through this method, so if nothing is read, nothing is
		// cleared.
		doClearHolder(); /* производим проверку на целесообразность очистки */
		return super.getValue(key); /* производим получение значения */
	}
}
