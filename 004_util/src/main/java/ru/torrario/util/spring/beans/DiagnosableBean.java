/*
 * Beans that build a diagnostic text from parameters of type T, under a group and a name.
 */
package ru.torrario.util.spring.beans;

public interface DiagnosableBean<T> {

    String getDiagnosticGroup();

    String getDiagnosticName();

    String collectDiagnostic(T params);
}
