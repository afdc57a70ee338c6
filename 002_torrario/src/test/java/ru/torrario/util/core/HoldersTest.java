/*
 * Tests key-value caches that compute missing values on demand: a function-backed holder, a holder
 * that drops its values after a timeout, and a scheduler that recomputes registered holders. Each
 * factory bumps an AtomicInteger, so expected values such as "a2" or 2 record exactly how many
 * computations have happened.
 */
package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

public class HoldersTest {

    @Test
    public void holderComputesStoresAndRefreshes() {
        AtomicInteger calls = new AtomicInteger();
        // The empty key yields null, which shows that null results are not stored.
        FunctionalHolder<String, String> holder = new FunctionalHolder<>(key -> key.isEmpty() ? null : key + calls.incrementAndGet());
        assertEquals(holder.getValue("a"), "a1");
        // The second read is served from the cache, so the counter stays at 1.
        assertEquals(holder.getValue("a"), "a1");
        assertNull(holder.getValue(""));
        // Only "a" is stored; the null computed for "" was not kept.
        assertEquals(holder.size(), 1);

        assertNull(holder.putValue("b", "manual"));
        Map<String, String> snapshot = holder.takeSnapshot();
        // The refresh recomputes every stored key, including the manually put "b", giving a2 and
        // then b3; the snapshot still shows "manual", so it is a separate copy.
        holder.refreshAllValues();
        assertEquals(snapshot.get("b"), "manual");
        assertEquals(holder.getValue("a"), "a2");
        assertEquals(holder.getValue("b"), "b3");
        assertEquals(holder.removeValue("b"), "b3");
        assertEquals(holder.size(), 1);
    }

    @Test
    public void temporaryHolderClearsAfterTimeout() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        // The 100 ms sleep below outlasts the 50 passed here, so the third read recomputes and
        // gets 2.
        TemporaryHolder<String, Integer> holder = new TemporaryHolder<String, Integer>(50) {
            @Override
            protected Integer createValue(String key) {
                return calls.incrementAndGet();
            }
        };
        assertEquals(holder.getValue("k"), Integer.valueOf(1));
        assertEquals(holder.getValue("k"), Integer.valueOf(1));
        Thread.sleep(100);
        assertEquals(holder.getValue("k"), Integer.valueOf(2));
    }

    @Test
    public void refresherRefreshesRegisteredHoldersUntilDestroyed() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        FunctionalHolder<String, Integer> holder = new FunctionalHolder<>(key -> calls.incrementAndGet());
        HoldersRefresher refresher = new HoldersRefresher(20, TimeUnit.MILLISECONDS);
        // Registration computes the listed key once at once, which is why the count is 1 before
        // init.
        refresher.registerHolder(holder, 10, TimeUnit.MILLISECONDS, Collections.singleton("k"));
        assertEquals(calls.get(), 1);
        // init starts the periodic refreshing and destroy stops it, so the value read after a
        // further 100 ms must be unchanged.
        refresher.init();
        Thread.sleep(200);
        refresher.destroy();
        int refreshed = holder.getValue("k");
        assertEquals(refreshed > 1, true, "refreshed " + refreshed);
        Thread.sleep(100);
        assertEquals(holder.getValue("k"), Integer.valueOf(refreshed));
    }
}
