/*
 * Gives access to a collection of Throwables held by the implementing object.
 */
package ru.torrario.util.core;

import java.util.Collection;

public interface ExceptionWrapper {

    Collection<Throwable> getTargetErrors();
}
