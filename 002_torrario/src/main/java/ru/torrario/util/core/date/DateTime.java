/*
 * Date subclass; valueOf copies a Date's millisecond count into a new DateTime and maps null to
 * null.
 */
package ru.torrario.util.core.date;

import java.util.Date;

public class DateTime extends Date {

    private static final long serialVersionUID = 1L;

    public DateTime() {
       super();
    }

    public DateTime(long date) {
        super(date);
    }

    public static DateTime valueOf(Date date){
        return date != null ? new DateTime(date.getTime()) : null;
    }

}
