package ru.torrario.util.spring.context.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.AbstractApplicationEventMulticaster;
import org.springframework.core.ResolvableType;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class AdvancedApplicationEventMulticaster extends AbstractApplicationEventMulticaster implements InitializingBean, DisposableBean {

	private static final Logger LOG = LoggerFactory.getLogger(AdvancedApplicationEventMulticaster.class);
	private static final String EXECUTOR_NAME = "AsyncApplicationEventListenerExecutor";

	private ExecutorService asyncExecutor;

	/**
	 * В том случае если пул потоков обработки не задан, то будет инициализирован новый
	 * пул кэширующих потоков ({@link Executors#newCachedThreadPool()}).
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (asyncExecutor == null) {
			// Only created when none was injected. Threads get this prefix plus a counter, e.g.
			// AsyncApplicationEventListenerExecutor-1.
			asyncExecutor = Executors.newCachedThreadPool(new CustomizableThreadFactory(EXECUTOR_NAME + '-'));
		}
	}

	/**
	 * Останавливает пул потоков обработки ({@link ExecutorService#shutdown()}).
	 * <p>Ожидает (<b>блокируя</b> вызывающий поток) <b>не более {@code 1} минуты</b> ({@link ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)})
	 * до полной остановки (обработки всех событий).
	 */
	@Override
	public void destroy() throws Exception {
		// An injected executor is shut down here too, so it must not be shared with users that
		// outlive this bean.
		if (asyncExecutor != null) {
			asyncExecutor.shutdown();
			// Blocks the caller for at most 60 seconds. Tasks still running after that are left
			// alone and only logged.
			if (!asyncExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
				LOG.warn(EXECUTOR_NAME + " pool is turned off, but not all events have been processed");
			}
		}
	}

	@Override
	public void multicastEvent(ApplicationEvent event) {
		multicastEvent(event, ResolvableType.forInstance(event));
	}

	/**
	 * Передает событие зарегистрированным слушателям. В том случае если слушатель реализует {@linkplain AsyncApplicationListener}, то
	 * выполнение его задачи будет выполнено асинхронно в отдельном потоке из пула {@linkplain #asyncExecutor}.
	 * <p><b>Внимание:</b> события, наследующие {@linkplain SerialApplicationEvent} всегда обрабатываются <b>последовательно</b>!
	 * @see org.springframework.context.event.ApplicationEventMulticaster#multicastEvent(ApplicationEvent, ResolvableType)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void multicastEvent(ApplicationEvent event, ResolvableType eventType) {
		// A null type falls back to the event's own runtime type.
		ResolvableType type = (eventType != null ? eventType : ResolvableType.forInstance(event));
		for (final ApplicationListener listener : getApplicationListeners(event, type)) {
			// Both conditions are needed. A serial event runs in the publishing thread even for
			// async listeners, and the publisher continues only after each such listener returns.
			if (listener instanceof AsyncApplicationListener && !(event instanceof SerialApplicationEvent)) {
				(new AsyncListenerWrapper(listener)).onApplicationEvent(event);
			} else {
				listener.onApplicationEvent(event);
			}
		}
	}

	 /**
	  * Установка пула потоков для обработки событий.
	  * @param asyncExecutor пул потоков обработки событий
	  * @see AsyncApplicationListener
	  * @see #afterPropertiesSet()
	  */
	public void setAsyncExecutor(ExecutorService asyncExecutor) {
		this.asyncExecutor = asyncExecutor;
	}

	/**
	 * Обертка для асинхронного выполнения задачи слушателя.
	 */
	private class AsyncListenerWrapper implements ApplicationListener {

		private final ApplicationListener listener;

		private AsyncListenerWrapper(ApplicationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onApplicationEvent(final ApplicationEvent event) {
			// Before afterPropertiesSet or after destroy, the listener runs synchronously in the
			// caller thread, so the event is not dropped.
			if ((asyncExecutor != null) && !asyncExecutor.isShutdown()) {
				// An exception thrown by the listener stays on the pool thread and never reaches
				// the publisher.
				asyncExecutor.execute(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						listener.onApplicationEvent(event);
					}
				});
			} else {
				listener.onApplicationEvent(event);
			}
		}
	}
}
