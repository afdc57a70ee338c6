/*
 * Pairs a list of single values with a list of intervals over the same type. Null arguments are
 * replaced with empty lists, so emptiness checks and printing work without null tests.
 */
package ru.torrario.util.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Register<P> extends Pair<List<P>, List<Interval<P>>> {

    private static final long serialVersionUID = 8629696343314806028L;

    public Register(List<P> list, List<Interval<P>> intervals) {
        super(list != null ? list : Collections.emptyList(), intervals != null ? intervals : Collections.emptyList());
    }

    public boolean isEmpty() {
        // True only when there are neither single values nor intervals.
        return first.isEmpty() && second.isEmpty();
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("list", Arrays.toString(first.toArray()))
            .append("intervals", Arrays.toString(second.toArray()))
            .toString();
    }

}
