package ru.torrario.util.core.event;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface EventHandler<E> {
	/**
	 * Обработка события
	 * 
	 * @param value событие для обработки
	 * @throws Exception в случае любой ошибки
	 */
	void processEvent(E value) throws Exception;
}
