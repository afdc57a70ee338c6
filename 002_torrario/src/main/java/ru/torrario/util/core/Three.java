/*
 * Holds three values in public final fields. It is serializable when its values are, and valueOf
 * is a factory equivalent to the constructor.
 */
package ru.torrario.util.core;

import java.io.Serializable;

/**
 * Тройка значений
 */
public class Three<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;
    public final C third;

    public Three(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Three<A, B, C> valueOf(A first, B second, C third) {
        return new Three<>(first, second, third);
    }
}
