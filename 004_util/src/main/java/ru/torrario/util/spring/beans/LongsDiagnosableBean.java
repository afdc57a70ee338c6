/*
 * Diagnosable bean whose diagnostic parameters are a collection of Long values.
 */
package ru.torrario.util.spring.beans;

import java.util.Collection;

public interface LongsDiagnosableBean extends DiagnosableBean<Collection<Long>> {

}
