package ru.torrario.util.core.collection;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.TreeMap;

import lombok.NonNull;

/**
 * Класс реализует {@link TreeMap} с ограничением на максимальное число сохраняемых элементов.
 * При достижении числа элементов {@link FixedDeque#capacity} добавление нового ключа удаляет элемент
 * с противоположного края очереди
 * @param <K> ключ очереди
 * @param <V> значение очереди
 */
public class FixedDeque<K, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = -492919284018917520L;
    /**
     * The maximum number of keys, enforced only by push, add and pushAll; the inherited put and
     * putAll do not check it. Left and right follow key order, not insertion order.
     */
    private final int capacity;

    /**
     * Определяет сторону очереди
     */
    public enum Direction {
        LEFT,
        RIGHT;

        /**
         * Вернет противоположное направление
         * @param direction исходное направление
         * @return противоположное направление
         */
        public static Direction revert(@NonNull Direction direction) {
            // Null is rejected by @NonNull before the switch, so default is reachable only for a
            // new constant.
            switch (direction) {
                case LEFT:
                    return RIGHT;
                case RIGHT:
                    return LEFT;
                default:
                    throw new IllegalArgumentException(String.format("Unknown direction %s", direction.toString()));
            }
        }
    }

    public FixedDeque(int capacity) {
        Preconditions.checkArgument(capacity > 0, "Размер очереди должен быть больше нуля");
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Возвращает ключ с краю очереди
     * @param direction определяет какой ключ возвращается -- самый левый {@link FixedDeque#firstKey()} или самый правый
     * {@link
     * FixedDeque#lastKey()}
     * @return ключ на краю
     */
    public K getKey(@NonNull Direction direction) {
        // firstKey and lastKey throw NoSuchElementException on an empty deque.
        switch (direction) {
            case LEFT:
                return firstKey();
            case RIGHT:
                return lastKey();
            default:
                throw new IllegalArgumentException(String.format("Unknown direction %s", direction.toString()));
        }
    }

    /**
     * добавляет новый элемент в очередь
     * Если число элементов в коллекции достигло {@link FixedDeque#capacity}, удаляет самый левый элемент
     * @param key ключ в коллекции
     * @param value значение в коллекции
     * @return возвращает удаленное значение
     */
    public V add(K key, V value) {
        return push(key, value, Direction.RIGHT);
    }


    /**
     * Добавляет новый элемент в очередь слева или справа
     * Если число элементов в коллекции достигло {@link FixedDeque#capacity}, удаляет противоположный элемент
     * @param key ключ в коллекции
     * @param value значение в коллекции
     * @param direction направление, куда положить
     * @return возвращает удаленное значение
     */
    public V push(K key, V value, Direction direction) {
        // An existing key just gets its value replaced, with no eviction. The return is then that
        // key's previous value, not an evicted one.
        if (containsKey(key)) return put(key, value);
        V removedValue = null;
        // Eviction happens before insertion, at the end opposite to direction. The new key still
        // lands at its sorted position: with capacity 3 and keys {1,2,3}, push(0, RIGHT) evicts 1
        // and gives {0,2,3}.
        if (size() == capacity) {
            Map.Entry<K, V> entry = poll(Direction.revert(direction));
            removedValue = entry.getValue();
        }
        put(key, value);
        return removedValue;
    }

    /**
     * удаляет крайний слева или справа элемент
     * @param direction направление, откуда удалить
     * @return возвращает удаленный элемента
     */
    public Map.Entry<K, V> poll(@NonNull Direction direction) {
        switch (direction) {
            case LEFT:
                return pollFirstEntry();
            case RIGHT:
                return pollLastEntry();
            default:
                throw new IllegalArgumentException(String.format("Unknown direction %s", direction.toString()));
        }
    }

    /**
     * Добавит значение из {@link FixedDeque} в направлении, удалив при необходимости справа или слева
     * @param fixedDeque источник значений
     * @param direction направление добавления в коллекцию
     */
    public void pushAll(@NonNull FixedDeque<K, V> fixedDeque, @NonNull Direction direction) {
        // Source keys are pushed in ascending order, and each push may evict.
        for (K key : fixedDeque.keySet())
            push(key, fixedDeque.get(key), direction);
    }

}
