package ru.torrario.util.spring.context.event;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import ru.torrario.util.core.event.EventHandler;

/**
 * {@linkplain AsyncEventHandler} - простой обработчик событий, который асинхронно группирует события для их дальнейшей
 * групповой обработки в рамках конкретной реализации {@link #delegate}, активируясь:
 * <ol>
 *  <li> накоплении определенного количества событий - {@link #notifyPageSize}; или
 *  <li> при истечении определенного времени с момента последней активации - {@link #notifyTimeInterval}.
 * </ol>
 * @param <E> тип объекта событий, подлежащих обработке
 */
public class AsyncEventHandler<E> implements EventHandler<E>, InitializingBean, DisposableBean {

	/** Логгер */
	private final Logger LOG = LoggerFactory.getLogger(this.getClass());

	/** Размер пачки по умолчанию -  {@value} */
	public static final int DEFAULT_NOTIFY_PAGE_SIZE = 0;
	/** Интервал принудительной проверки накопленной очереди событий -  {@value} */
	public static final long DEFAULT_NOTIFY_TIME_INTERVAL = 60 * 1000L; // 1 минута

	/** Очередь событий к обработке */
	private List<E> queue = new LinkedList<E>();

	/** Минимальное количество событий для запуска обработки */
	private int notifyPageSize = DEFAULT_NOTIFY_PAGE_SIZE;
	/** Таймаут ожидания для обработки (при достижении поток обработки принудительно активируется) */
	private long notifyTimeInterval = DEFAULT_NOTIFY_TIME_INTERVAL;

	/** Пул потоков задач по обработке событий */
	private ExecutorService pool;

	/** Поток ожидания и принудительной активации обработки очереди событий */
	private final EventsQueueMonitoringThread notifyQueueMonitoringThread;

	/** Синхронизатор */
	private final Object lock = new Object();

	/** Момент последней активации */
	private long lastSubmitMoment = 0L;

	public final EventHandler<List<E>> delegate;

	/**
	 * The delegate receives each block as a fresh list it may keep, because the handler never
	 * touches that list again.
	 */
	public AsyncEventHandler(EventHandler<List<E>> delegate) {
		this.delegate = delegate;
		notifyQueueMonitoringThread = new EventsQueueMonitoringThread();
	}

	/**
	 * Определение минимального порогового значения количества событий для запуска обработки
	 * @param notifyPageSize минимальное количество событий для запуска обработки
	 * @see #notifyPageSize
	 */
	public void setNotifyPageSize(int notifyPageSize) {
		this.notifyPageSize = notifyPageSize;
	}

	/**
	 * Определение таймаута ожидания для обработки (при достижении поток обработки принудительно активируется)
	 * @param notifyTimeInterval интервал проверки наличия событий
	 * @see #notifyTimeInterval
	 */
	public void setNotifyTimeInterval(long notifyTimeInterval) {
		this.notifyTimeInterval = notifyTimeInterval;
	}

	/**
	 * Пул потоков задач по обработке событий
	 * @param pool пул потоков задач по обработке событий
	 * @see #pool
	 */
	public void setPool(ExecutorService pool) {
		this.pool = pool;
	}

	/**
	 * Запуск потока ожидания и принудительной активации обработки очереди событий ({@linkplain #notifyQueueMonitoringThread})
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Until this runs, only the page size triggers processing. Destroy joins this thread.
		notifyQueueMonitoringThread.start();
	}

	/**
	 * Добавление события в очередь ожидающих обработку и активация обработки в случае когда накопилось определенное
	 * количество событий или если поток мониторинга остановлен ({@linkplain #notifyQueueMonitoringThread#shutdown}).
	 * @param event событие
	 */
	@Override
	public void processEvent(E event) throws Exception {
		// Every access to queue and lastSubmitMoment goes through lock, which is shared with the
		// monitoring thread.
		synchronized (lock) {
			//Добавление события в очередь
			queue.add(event);
			// With the default page size 0 this is always true, so every event is submitted as a
			// block of one. After the monitor has shut down, events are also submitted at once,
			// since nothing else would flush them.
			if ((queue.size() >= notifyPageSize) || notifyQueueMonitoringThread.isShutdown()) {
				submitBlockProcessing();
			}
		}
	}

	/**
	 * Создание и активация задачи блочной обработки событий.
	 * При этом очередь событий очищается (создается пустая коллекция -
	 * {@link #queue = new LinkedList<E>()}), а момент последней активации запоминается для дальнейшего мониторинга -
	 * {@link #lastSubmitMoment = System.currentTimeMillis()}.
	 */
	private void submitBlockProcessing() {
		// pool must be set before the first non-empty block. An empty queue submits nothing and
		// keeps lastSubmitMoment unchanged.
		if (queue.size() > 0) {
			// Активация потока обработки
			pool.submit(new EventsBlockProcessor(queue));
			// The submitted list now belongs to the task, so a new one is needed. Clearing the old
			// list instead would empty the pending block.
			queue = new LinkedList<E>(); // Всегда на каждую блочную обработку используется новый(!) контейнер
			lastSubmitMoment = System.currentTimeMillis();
		}
	}

	/**
	 * Выполнение остановки пула потоков.
	 * <p>Причем сначала останавливается {@linkplain #notifyQueueMonitoringThread поток мониторинга}, а затем пул -
	 * {@linkplain #pool#shutdown() в штатном режиме}, только при этом вызывающая сторона <b><u>не ожидает</u></b>
	 * полной остановки (обработки всех событий)
	 */
	@Override
	public void destroy() throws Exception {
		synchronized (lock) {
			// The flag and notifyAll are set under lock so the waiting monitor wakes up, flushes
			// the remaining queue and marks itself shut down.
			notifyQueueMonitoringThread.stopMonitoring(); 
			lock.notifyAll();
		}
		// Joining before pool.shutdown ensures the final block is submitted while the pool still
		// accepts tasks. The caller does not wait for blocks to finish.
		notifyQueueMonitoringThread.join();
		pool.shutdown();
	}

	/**
	 * Контроллер очереди обработки. Следит за интервалом между моментом последней активации обработки и текущим моментом.
	 */
	private class EventsQueueMonitoringThread extends Thread {

		/** Флаг для принудительной остановки мониторинга */
		private boolean interrupted;
		/** Флаг завершения работы - в том числе и потока обработки */
		private boolean shutdown;

		{interrupted = false; shutdown = false;}

		/**
		 * <b>Блокирующий</b> мониторинг интервала бездействия очереди обработки. Пока условие
		 * {@link #shouldSubmitBlockProcessing()} не выполнено, выполняется {@linkplain Object#wait(long) ожидание},
		 * после чего активируется обработка. Цикл продолжается, пока не поднят флаг {@link #isStopped()}.
		 * <p>Блокировка выполняется на объекте {@linkplain #lock}.</p>
		 */
		@Override
		public void run() {
			// The lock is held for the whole loop. wait releases it, so processEvent can keep
			// adding events.
			synchronized (lock) {
				while (!isStopped()) {
					while (!shouldSubmitBlockProcessing()) {
						try {
							// Wakes at least every notifyTimeInterval ms to recheck. An interval
							// of 0 waits until notifyAll from destroy.
							lock.wait(notifyTimeInterval);
						} catch (InterruptedException ex) {
							LOG.error(ex.getMessage(), ex);
							// An interrupt ends the monitor without setting shutdown, so later
							// events are flushed only by the page size.
							throw new RuntimeException(ex);
						}
					}
					// After stopMonitoring this flushes whatever is left, and then the outer loop
					// exits.
					submitBlockProcessing();
				}
				shutdown = true;
			}
		}

		/**
		 * Проверка необходимости активации обработки.
		 * Возвращает <code>true</code>, если мониторинг {@link #isStopped() остановлен}, либо очередь не пуста и
		 * с момента последней активации прошло не меньше {@link #notifyTimeInterval интервала}.
		 * Иначе, <code>false</code>.
		 * @return флаг необходимости обработки событий в очереди {@linkplain #queue}
		 */
		private boolean shouldSubmitBlockProcessing() {
			// Example: with interval 60000, last submit at 1000 and now 61000, 60000 >= 60000, so
			// a non-empty queue is submitted. lastSubmitMoment starts at 0, so the first event is
			// due at the next check.
			return isStopped() || (!queue.isEmpty() && (System.currentTimeMillis() - lastSubmitMoment >= notifyTimeInterval));
		}

		/**
		 * Выставление флага принудительной остановки мониторинга {@linkplain #interrupted}.
		 */
		public void stopMonitoring() {
			this.interrupted = true;
		}

		/**
		 * Признак наличия "прерывания" (принудительной остановки).
		 * @return признак принудительной остановки мониторинга {@linkplain #interrupted}
		 */
		public boolean isStopped() {
			return this.interrupted;
		}

		/**
		 * Идентификация остановки потока монитринга.
		 * @return флаг работы {@linkplain #shutdown}
		 */
		public boolean isShutdown() {
			return this.shutdown;
		}
	}

	/**
	 * Обработчик событий. Единицей обработки является блок событий, сформированный во внутренней
	 * {@linkplain #queue очереди} ({@link AsyncEventHandler#processEvent(Object)}). Блок передается
	 * делегату {@link #delegate} целиком.
	 */
	private class EventsBlockProcessor implements Runnable {

		private List<E> block;

		private EventsBlockProcessor(List<E> block) {
			this.block = block;
		}

		/**
		 * Запуск асинхронной блочной обработки.
		 */
		@Override
		public void run() {
			try {
				// Exceptions from the delegate are logged and do not affect other blocks.
				delegate.processEvent(block);
			} catch (Exception ex) {
				LOG.error(String.format("Error processing events block: %s", ex.getMessage()), ex);
			} finally {
				// Освобождение (только!) по завершении работы с блоком
				block = null;
			}
		}
	}
}
