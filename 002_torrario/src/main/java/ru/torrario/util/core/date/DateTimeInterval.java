/*
 * Interval of date-times whose ends come as Date objects or as strings parsed by DateUtil.parse
 * with the given pattern, then rewrapped as java.sql.Timestamp with equal milliseconds.
 */
package ru.torrario.util.core.date;

import java.sql.Timestamp;
import java.util.Date;

import ru.torrario.util.core.Interval;

public class DateTimeInterval extends Interval<Date> {

	private static final long serialVersionUID = -3910135123864394273L;

	public DateTimeInterval(String fromDate, String toDate, String formatPattern) {
		super(parse(fromDate, formatPattern), parse(toDate, formatPattern));
	}

	public DateTimeInterval(Date from, Date to){
		super(from,to);
	}

    private static Date parse(String date, String formatPattern) {
		return new Timestamp(DateUtil.parse(date, formatPattern).getTime());
	}

}
