package ru.torrario.util.core;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Счётчик, увеличивающий значение методом {@link #add(long)}
 * Пишет в протокол каждые logPeriod строк
 */
public class LoggingCounter {

	/** период вывода в лог */
	private final int logPeriod;
	/** действие, пишущееся в протокол */
	private final String actionName;
	/** сущность, с которой производятся действия */
	private final String elementName;
	/** надо ли писать промежуточную и общую статистику */
	private final boolean totalEnabled;
	/** логгер */
	private final Logger log;
	/** обший счётчик */
	private final LongAccumulator total = new LongAccumulator(Long::sum, 0L);
	/** текущий счётчик */
	private final AtomicLong current = new AtomicLong(0);
	
	/**
	 * Конструктор
	 * @param loggerClass класс, в котором создаётся логгер 
	 * @param logPeriod   период вывода сообщения в лог
	 * @param actionName  действие, пишущееся в протокол
	 * @param elementName сущность, с которой производятся действия
	 * @param totalEnabled надо ли писать промежуточную и общую статистику
	 */
	public LoggingCounter(Class<?> loggerClass, int logPeriod, String actionName, String elementName, boolean totalEnabled) {
		this.logPeriod = logPeriod;
		this.actionName = actionName;
		this.elementName = elementName;
		this.totalEnabled = totalEnabled;
		this.log = LoggerFactory.getLogger(loggerClass);
	}
	
	/** Текущий счётчик */
	public long getCurrent() {
		return current.get();
	}
	
	/** Общий счётчик */
	public long getTotal() {
		return total.get();
	}
	
	/** Обнулить текущий счетчик */
	public void resetCurrent() {
		// Only the current count is reset; the total keeps accumulating.
		current.set(0);
	}
	
	/**
	 * Увеличить счетчик 
	 * @param operand на сколько увеличить
	 * @return новое значение
	 */
	public int add(int operand) {
		// The long result is cast to int, so counts above Integer.MAX_VALUE wrap.
		return (int) add((long)operand);
	}
	
	/**
	 * Увеличить счетчик
	 * @param operand на сколько увеличить
	 * @return новое значение
	 */
	public long add(long operand) {
		return add(operand, "");
	}

	/**
	 * Увеличить счетчик
	 * @param operand на сколько увеличить
	 * @param where - некая ассоциированная сущность, в контексте которой происходят действия
	 * @return новое значение
	 */
	public long add(long operand, String where) {
		// Zero or negative operands change nothing and return -1.
		if (operand > 0) {
			total.accumulate(operand);
			// getAndAdd gives each thread its own old value, so each crossing of a period boundary
			// is logged by exactly one thread.
			long oldValue = current.getAndAdd(operand);
			long newValue = oldValue + operand;
			long oldPeriodsCount = oldValue / logPeriod;
			// Logs whenever the count crosses a multiple of logPeriod. With logPeriod 100, going
			// from 95 to 105 logs "105"; going from 105 to 190 logs nothing. A logPeriod of 0
			// throws ArithmeticException.
			long newPeriodsCount = (oldValue + operand) / logPeriod;
			if (newPeriodsCount > oldPeriodsCount) {
				String lineStart = StringUtil.isBlank(where) ? "" : "["+where+"]: ";
				if (totalEnabled)
					log.info("{}{} {} {} (total {})", lineStart, actionName, newValue, elementName, total.get());
				else
					log.info("{}{} {} {}", lineStart, actionName, newValue, elementName);
			}
			return newValue;
		}
		else {
			return -1;
		}
	}

}
