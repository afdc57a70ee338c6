package ru.torrario.util.spring.context.event;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * {@linkplain AsyncApplicationListener} является расширением стандартного {@link ApplicationListener} и сигнализирует
 * инфраструктуре о то, что вызов события следует выполнить <b>асинхронно</b>, с использованием дополнительного потока
 * обработки ({@linkplain AdvancedApplicationEventMulticaster#asyncExecutor}).
 * <p><b>Внимание:</b> события, наследующие {@linkplain SerialApplicationEvent} всегда обрабатываются <b>последовательно</b>!
 */
public interface AsyncApplicationListener<E extends ApplicationEvent> extends ApplicationListener<E> {
}
