package ru.torrario.util.core;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Интервал, заданный начальной и конечной точками 
 * Точкой является класс P объекта, задающего точку
 * @param <P> класс объектов, задающих точки
 */
public class Interval<P> extends Pair<P, P> {

	private static final long serialVersionUID = 7342892431473896338L;

	public Interval(P from, P to) {
		super(from, to);
	}
	
	/** Пустой интервал - границы равны null */
	public boolean isEmpty() {
		// Only an interval with both bounds null is empty; an interval open at one end is not.
		return first == null && second == null;
	}
	
	/** Текстовое представление */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("from", first).append("to", second).toString();
	}
}
