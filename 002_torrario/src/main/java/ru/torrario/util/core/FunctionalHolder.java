package ru.torrario.util.core;

import java.util.function.Function;

/**
 * Расширение {@link Holder} до функционального интерфейса для представления {@link Function},
 * вычисляющей значение с ключу при отсутствии в хранилище <b>ЕД</b>
 *
 * @param <K> - тип ключа хранилища
 * @param <V> - тип хранимого значения
 * @see Holder
 */
public class FunctionalHolder<K, V> extends Holder<K, V> {


// ---------------------------- Свойства

    /**
     * Функция вычисления элемента хранилища
     *
     * @see Holder#createValue(Object)
     */
    private final Function<K, V> createValueFunction;


// ---------------------------- Конструкторы

    public FunctionalHolder(Function<K, V> createValueFunction) {
        this.createValueFunction = createValueFunction;
    }


// ---------------------------- Реализация : Holder

    /**
     * Вычисление значения по ключу делегируется функции
     * {@link #createValueFunction}
     *
     * @param key - ключ для которого определяется значение
     * @return - искомое значение или NULL
     * @see Holder#getValue(Object)
     * @see Holder#refreshValue(Object)
     */
    @Override
    protected V createValue(K key) {
        // A null result is not cached by Holder, so a key whose function returns null is
        // recomputed on every getValue.
        return createValueFunction.apply(key);
    }
}
