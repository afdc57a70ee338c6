package ru.torrario.util.core;

import java.io.Serializable;

/**
 * Пара значений
 * @param <A> тип первого значения
 * @param <B> тип второго значения
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> valueOf(A first, B second) {
        return new Pair<>(first, second);
    }

    /** "first,second": PairEditor parses it back with the "," separator */
    @Override
    public String toString() {
        return first + "," + second;
    }
}
