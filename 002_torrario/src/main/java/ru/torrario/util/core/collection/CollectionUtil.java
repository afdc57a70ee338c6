package ru.torrario.util.core.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import ru.torrario.util.core.RuntimeInterruptedException;

/**
 * Утилитный класс для работы с коллекциями
 */
public abstract class CollectionUtil {

    private CollectionUtil() {
    }

    public static <K, V> Map<K, V> join(Map<K, V>... maps) {
        // Keeps first-seen key order. For a key present in several maps, the last map's value
        // wins. A null map in the arguments throws NullPointerException.
        Map<K, V> joined = new LinkedHashMap<K, V>();
        for (Map<K, V> m : maps) {
            joined.putAll(m);
        }
        return joined;
    }

    public static <E> Collection<E> join(Class<? extends Collection<E>> collectionClass, Collection<E>... collections) throws Exception {
        // collectionClass needs an accessible no-arg constructor; reflection failures surface as
        // checked exceptions.
        Collection<E> joined = collectionClass.newInstance();
        for (Collection<E> c : collections) {
            joined.addAll(c);
        }
        return joined;
    }

    /**
     * Приведение приходной коллекции источника к типу клиента
     * @param source приходная коллекция
     * @param clazz тип клиента
     * @param <E> тип источника
     * @param <T> тип клиента
     * @return коллекция клиента
     */
    public static <E, T extends E> Collection<T> cast(Collection<E> source, final Class<T> clazz) {
        // Null elements are dropped. A non-null element that is not a clazz instance throws
        // ClassCastException. The result is a new list.
        return source.stream().filter(Objects::nonNull).map(clazz::cast).collect(Collectors.toList());
    }

    /**
     * Создает ограниченную по размеру очередь, которая не дропает исключение, а ждет появления свободного места
     * @param size максимальное число элементов в очереди
     * @param <T> тип элементов в очереди
     * @return очередь
     */
    public static <T> BlockingQueue<T> createFixedBlockingQueue(int size) {
        // offer normally returns false when full; here it blocks in put instead, so the inherited
        // add() blocks too rather than throwing. An interrupt while waiting becomes
        // RuntimeInterruptedException.
        return new LinkedBlockingQueue<T>(size) {
            private static final long serialVersionUID = -8030794025775473106L;

            @Override
            public boolean offer(T element) {
                try {
                    put(element);
                    return true;
                } catch (InterruptedException ex) {
                    throw new RuntimeInterruptedException(ex);
                }
            }
        };
    }

    /**
     * Возвращает копию подсписка list[offset, offset + count]
     * @param list исходный список
     * @param offset смещение, отрицательное или null считается нулем
     * @param count число элементов, неположительное или null означает весь список
     * @param <T> тип элементов
     * @return копия подсписка
     */
    public static <T> List<T> extractPage(List<T> list, Integer offset, Integer count) {
        int fromIndex = (offset != null && offset >= 0) ? offset : 0;
        // toIndex holds the count at first and becomes the end index below. With size 10, offset 8
        // and count 5: from 8, to min(13, 10) = 10, giving 2 elements. An offset past the end
        // gives an empty list.
        int toIndex = (count != null && count > 0) ? count : list.size();

        fromIndex = Math.min(list.size(), fromIndex);
        toIndex = Math.min(fromIndex + toIndex, list.size());

        // Copied, so the page does not track later changes to list.
        return new ArrayList<T>(list.subList(fromIndex, toIndex));
    }

}
