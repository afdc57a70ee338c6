/*
 * Declares a one-method contract that turns a source value of type S into a value of type T.
 */
package ru.torrario.util.core;

public interface Converter<S, T> {

    T convert(S source);
    
}
