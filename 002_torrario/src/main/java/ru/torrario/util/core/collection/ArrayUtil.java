package ru.torrario.util.core.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.torrario.util.core.FormatUtil;

/**
 * Группа методов, позволяющих работатать с коллецией и массивом обобщенно
 */
public abstract class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Соединяет два массива, расширяет первый параметр.
     * @param array Будет расширен.
     * @param other Добавляемые элементы.
     * @return Расширенный массив.
     */
    @SuppressWarnings("unchecked")
    public static <K> Object[] join(Object[] array, K... other) {
        // The result's component type is always Object, whatever K is. When array is null, the
        // varargs array itself is returned, keeping its own runtime type.
        return join(Object.class, array, other);
    }

    /**
     * No copy is made in the shortcut cases: null array returns other (possibly null), and null or
     * empty other returns array itself. Otherwise the result is array followed by other, e.g. [a,
     * b] + [c] gives [a, b, c] of length 3.
     */
    public static <T> T[] join(Class<T> ofClass, T[] array, T... other) {
        if (array != null) {
            if (other != null && other.length > 0) {
                T[] ar = newArray(ofClass, other.length + array.length);
                System.arraycopy(array, 0, ar, 0, array.length);
                System.arraycopy(other, 0, ar, array.length, other.length);
                return ar;
            }
            return array;
        }
        return other;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Class<T> ofClass, T... other) {
        // Null or empty input gives null, not an empty array; any other input is copied into an
        // array of ofClass.
        if (other != null && other.length > 0) {
            T[] ar = newArray(ofClass, other.length);
            System.arraycopy(other, 0, ar, 0, other.length);
            return ar;
        }
        return null;
    }

    public static <T> T[] toArray(T... other) {
        // Returns the varargs array itself, not a copy.
        return other;
    }

    public static <T> T[] toArray(Class<T> ofClass, Collection<T> list) {
        // Unlike toArray(Collection), an empty list yields an empty array here, not null.
        if (list == null) return null;
        T[] ar = newArray(ofClass, list.size());
        int i = 0;
        for (T t : list) {
            ar[i++] = t;
        }
        return ar;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> list) {
        if (list == null || list.isEmpty()) return null;
        // The component type comes from the first element's runtime class. The first element must
        // be non-null, and every other element must be an instance of that class, or the store
        // throws ArrayStoreException.
        T[] ar = (T[]) newArray(list.iterator().next().getClass(), list.size());
        int i = 0;
        for (T t : list) {
            ar[i++] = t;
        }
        return ar;
    }

    /**
     * Создает массив заданного типа
     * @param ofClass Тип элементов
     * @param length Длина массива
     * @return Массив заданной длины без инициализации значений
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> ofClass, int length) {
        return (T[]) Array.newInstance(ofClass, length);
    }

    /**
     * Приводит массив к заданной длине, расширяя или обрезая его
     * @param array Исходный массив
     * @param dataCount Желаемая длина массива
     * @return Новый массив, равный результату вызова {@code newArray(ofClass, dataCount)} с элементами исходного
     * массива. Возвращается исходный массив при идентичности длин массивов.
     */
    public static <T> T[] extendArray(Class<T> ofClass, T[] array, int dataCount) {
        // Equal length returns the same instance. A null array gives a new array of default
        // values. Shrinking 5 to 3 keeps the first 3 elements; growing 3 to 5 leaves the last two
        // null.
        if (array != null && array.length == dataCount)
            return array;

        T result[] = newArray(ofClass, dataCount);
        if (array != null)
            System.arraycopy(array, 0, result, 0, Math.min(array.length, dataCount));

        return result;
    }

    /**
     * Ужимает массив, отбрасывая пустые значения в конце
     * @param array Исходный массив
     * @return Новый ужатый массив (первый элемент сохраняется всегда).
     * Возвращается исходный массив, если он null или пустой.
     */
    public static <T> T[] trimArray(Class<T> ofClass, T[] array) {
        if (array == null || array.length == 0)
            return array;

        int top = array.length;
        // Scans from the end. A String element counts as empty when FormatUtil.parseString returns
        // null for it. The loop stops at i = 1, so top is at least 1: [a, null, null] gives [a],
        // and [null, null] gives [null].
        for (int i = array.length; i > 0; i--) {
            top = i;
            @SuppressWarnings("unchecked")
            Object value = String.class.isAssignableFrom(ofClass)
                    ? FormatUtil.parseString((String) array[top - 1])
                    : array[top - 1];
            if (value != null) break;
        }

        T result[] = newArray(ofClass, top);
        System.arraycopy(array, 0, result, 0, top);

        return result;
    }

    /**
     * Разделыет массив на части
     * @param array Исходный массив
     * @param blockSize размер блока
     * @return массив частей
     */
    public static <T> Iterable<T[]> toIterable(T[] array, int blockSize) {
        // blockSize must be positive, or the division throws ArithmeticException. Pages round up:
        // length 10 with blockSize 4 gives 3 pages, [0,4), [4,8) and [8,10). All blocks are copied
        // here, so later changes to array are not seen.
        int division = array.length / blockSize;
        int pages = array.length % blockSize == 0 ? division : division + 1;

        final List<T[]> splited = new ArrayList<>(pages);

        for (int i = 0; i < pages; i++) {
            int to = (i + 1) * blockSize > array.length ? array.length : (i + 1) * blockSize;
            splited.add(Arrays.copyOfRange(array, i * blockSize, to));
        }

        return new Iterable<T[]>() {

            @Override
            public Iterator<T[]> iterator() {
                return splited.iterator();
            }
        };
    }

    /**
     * Проверка массива на null и на нуль
     * @param val проверяемый массив
     * @return true на null и константном значении 0
     */
    public static <K> boolean isEmpty(K... val) {
        // A call with no arguments passes an empty array and returns true.
        return val == null || val.length == 0;
    }

}
