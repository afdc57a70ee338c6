package ru.torrario.util.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Класс-прокладка между хранилищем (коллекцией, кэшем и т.д.) и потребителем ее данных,
 * позволяющий автоматически добавлять недостающие в нем элементы
 * <p/>
 * Если запрашиваемый элемент отсутствует, то сначала вызывается {@link #createValue(Object)},
 * а после добавления вычисленного значения в хранилище и возвращается потребителю
 * <p/>
 * Основная задача помочь организовать многопоточный кэш с вычислением элементов данных
 * <p/>
 * Те кто хотел бы не дублируя ключ, использовать {@link Map} как
 * параметризованный {@link Function}, могут использовать класс {@link FunctionalHolder}
 *
 * @param <K> - тип ключа хранилища
 * @param <V> - тип хранимого значения
 * @see FunctionalHolder - функциональная реализация
 */
public abstract class Holder<K, V> {


// ---------------------------- Свойства

    /**
     * Блокировщик для чтения и записи
     *
     * @see #map
     */
    protected final Lock r, w;

    /**
     * Основное место хранения данных: само собой - потоконебезопасный
     *
     * @see #r
     * @see #w
     */
    protected final Map<K, V> map;


// ----------------------------- Конструкторы

    public Holder() {
        this(new HashMap<>());
    }

    /**
     * A null map is replaced by a new HashMap. A given map is used as is, not copied, and all
     * access to it must go through this lock.
     */
    public Holder(Map<K, V> map) {
        ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
        r = rwl.readLock();
        w = rwl.writeLock();

        this.map = map != null ? map : new HashMap<>();
    }


// ----------------------------- Основное

    /**
     * Разделяемый по чтению доступ к элементу хранилища. В случае отсутствия таково,
     * он будет вычислен и добавлен в хранилище перед возвращением потребителю
     * <p/>
     * Заметим, что предварительно блокировка чтения снимается, для захвата блокировки записи
     *
     * @param key - ключ хранимого значения
     * @return - элемент хранилища или NULL, если значения по умолчанию нет
     */
    public V getValue(K key) {
        // A read lock cannot be upgraded to a write lock in ReentrantReadWriteLock; trying would
        // deadlock. So the read lock is released before the write lock is taken.
        r.lock();
        try {
            V value = map.get(key);
            if (value == null) {
                r.unlock();
                w.lock();
                try {
                    // createValue runs under the write lock, so it blocks every reader and writer
                    // of this holder while it runs.
                    value = refreshValue(key);
                } finally {
                    // Takes the read lock back before releasing the write lock, which
                    // ReentrantReadWriteLock allows as a downgrade. This keeps the outer finally's
                    // unlock balanced.
                    r.lock();
                    w.unlock();
                }
            }

            return value;
        } finally {
            r.unlock();
        }
    }

    /**
     * Эксклюзивный доступ к хранилищу необходим, для захвата блокировки чтения перед обновлением
     *
     * @param key - ключ хранимого значения
     * @return - *обновленное значение или NULL, если нет значения по умолчанию
     * @see Holder#r
     * @see #createValue(Object)
     * @see Holder#w
     */
    private V refreshValue(K key) {
        V value;
        // Null results are never stored, so a missing key stays missing and is computed again on
        // the next request.
        if ((value = createValue(key)) != null) {
            map.put(key, value);
        }
        return value;
    }

    /**
     * При необходимости помещения значения, минуя {@link #createValue(Object)} или каким-либо иным образом
     * <p/>
     * Обращаю внимание, что захватывается только блокировка записи
     *
     * @param key   - ключ хранимого значения
     * @param value - хранимое значение
     * @return - предыдущее значение
     */
    public V putValue(K key, V value) {
        w.lock();
        try {
            return map.put(key, value);
        } finally {
            w.unlock();
        }
    }

    /**
     * Главный метод, необходимый для вычисления отсутствующего в хранилище значения
     * <p/>
     * Стоит заметить тот факт, что для предотвращения дублирования кода и очевидного перерасхода ресурсов
     * функция должна быть максимально легковесной
     *
     * @param key - ключ для которого определяется значение
     * @return - искомое значение или NULL
     */
    protected abstract V createValue(K key);


// ----------------------------- Мутирующие методы

    /**
     * Аналог {@link #putValue}, только для случае необходимости подчистки кэша
     *
     * @param key - ключ хранимого значения для удаления
     * @return - удаленное из хранилища значение
     */
    public V removeValue(K key) {
        w.lock();
        try {
            return map.remove(key);
        } finally {
            w.unlock();
        }
    }

    /**
     * Размер внутреннего хранилища {@link #map}
     *
     * @return - аналогично {@link Map#size()}
     */
    public int size() {
        r.lock();
        try {
            return map.size();
        } finally {
            r.unlock();
        }
    }

    /**
     * Очищение внутреннего хранилища {@link #map}
     */
    public void clear() {
        w.lock();
        try {
            map.clear();
        } finally {
            w.unlock();
        }
    }

    /**
     * Обновить все значения {@link Map}
     */
    public void refreshAllValues() {
        w.lock();
        try {
            // The keys are copied before clear(), because keySet is a live view that clear() would
            // empty.
            final Set<K> storedKeys = new HashSet<>(map.keySet());
            map.clear();

            // ошибки вычисления отдельного значения игнорируются, ключ просто выпадает из хранилища
            storedKeys.forEach(key -> {
                try {
                    // Runs under the write lock, so readers wait until every key has been
                    // recomputed.
                    refreshValue(key);
                } catch(Exception ignored) {
                }
            });
        } finally {
            w.unlock();
        }
    }


// ------------------------------ Утилиты

    /**
     * Создание неизменяемой копии текущего состояния кэша.
     * Используется для формирования отчетов о наполеннии кэша
     *
     * @return - неизменяемая копия текущего состояния кэша
     */
    public Map<K, V> takeSnapshot() {
        r.lock();
        try {
            // The LinkedHashMap copy keeps the source map's iteration order. Later changes to the
            // holder do not show in the snapshot.
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        } finally {
            r.unlock();
        }
    }
}
