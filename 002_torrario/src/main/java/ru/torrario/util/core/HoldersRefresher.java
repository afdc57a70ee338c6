package ru.torrario.util.core;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Компонент для периодического обновления кэшей на основе
 * {@link Holder}, для которых задано каким образом это делать для каждого
 *
 * @see Holder
 */
public class HoldersRefresher {

    private static final Logger LOG = LoggerFactory.getLogger(HoldersRefresher.class);


    /**
     * Периодически вызываемая операция обновления заданных кэшей
     *
     * @see #init()
     */
    private class RefreshHoldersTask extends TimerTask {

        @Override
        public void run() {
            // Every holder is refreshed on the single timer thread, so a slow refresh delays the
            // holders after it.
            for(Map.Entry<Holder, Long> holderEntry : registeredHolders.entrySet()) {
                refreshHolderIfNeeded(holderEntry.getKey(), holderEntry.getValue());
            }
        }
    }


    /** Карта обновляемых {@link Holder}ов и периода их обновления в миллисекундах */
    private final Map<Holder,Long> registeredHolders;

    /** Карта обновляемых {@link Holder}ов и времени их последнего обновления */
    private final Map<Holder,Long> lastRefreshTimes;

    /** Период запуска обновления кэшей */
    private final long refreshTaskPeriodMs;

    /** Задача на периодическое обновление кэшей, добавленных на регистрацию */
    private Timer refreshTimer;


    // ----------------------------- Конструкторы

    public HoldersRefresher() {
        this(10, TimeUnit.SECONDS);
    }

    public HoldersRefresher(long refreshTaskPeriod, TimeUnit timeUnit) {
        // The period must come out above 0 ms, otherwise Timer.schedule in init() throws
        // IllegalArgumentException.
        this.refreshTaskPeriodMs = timeUnit.toMillis(refreshTaskPeriod);

        registeredHolders = new ConcurrentHashMap<>();
        lastRefreshTimes = new ConcurrentHashMap<>();
    }


    // ----------------------------- Запуск и остановка обновлятора

    public void init() {
        // The timer thread is a daemon, so it does not keep the JVM alive.
        refreshTimer = new Timer(getClass().getSimpleName() + "#Refresher", true);
        refreshTimer.schedule(new RefreshHoldersTask(), refreshTaskPeriodMs, refreshTaskPeriodMs);
    }

    public void destroy() {
        refreshTimer.cancel();
        refreshTimer.purge();
    }


    // ----------------------------- Регистрация

    public <K, V> void registerHolder(Holder<K, V> holder, int refreshInterval, TimeUnit timeUnit) {
        registerHolder(holder, refreshInterval, timeUnit, Collections.emptySet());
    }

    /**
     * Регистрация обновляемого кэша
     *
     * @param holder          - регистрируемый для обновления кэш
     * @param refreshInterval - период запуска обновления кэша
     * @param timeUnit        - единица измерения времени
     * @param initialKeys     - набор ключей кэша, обновление которых надо принудительно вычислить сразу
     *                        <p/>
     *                        NOTE: Потенциально рискованно, в случае наличия большого числа ключей
     * @see #refreshHolderIfNeeded(Holder, Long)
     */
    public <K, V> void registerHolder(Holder<K, V> holder, int refreshInterval, TimeUnit timeUnit, Set<K> initialKeys) {
        // The initial keys are loaded on the caller's thread before registration, so this call
        // blocks until all of them are computed.
        initialKeys.forEach(holder::getValue);

        // Holder does not override equals, so holders are keyed by identity. Registering the same
        // holder again replaces its interval.
        registeredHolders.put(holder, timeUnit.toMillis(refreshInterval));
        // Setting the time here makes the first timed refresh wait a full interval after
        // registration.
        lastRefreshTimes.put(holder, System.currentTimeMillis());
    }


    // ----------------------------- Обновление хранилища

    /**
     * Обновить кэш, если время с последнего обновления больше указанного интервала
     *
     * @param holder            - регистрируемый для обновления кэш
     * @param refreshIntervalMs - период запуска обновления кэша
     * @see Holder#refreshAllValues()
     */
    private void refreshHolderIfNeeded(Holder holder, Long refreshIntervalMs) {
        long currentTime = System.currentTimeMillis();
        Long lastRefreshTime = lastRefreshTimes.get(holder);

        // Elapsed time is only checked on each timer tick, so the real gap can be up to one task
        // period longer than the interval. With an interval of 15 s and ticks every 10 s, the
        // refresh happens at 20 s.
        if(lastRefreshTime == null || (currentTime - lastRefreshTime) > refreshIntervalMs) {
            holder.refreshAllValues();
            lastRefreshTimes.put(holder, currentTime);
            LOG.debug("Holder {} refreshed by interval {} ms)", holder, refreshIntervalMs);
        }
    }
}
