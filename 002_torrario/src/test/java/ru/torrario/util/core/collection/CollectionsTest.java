/*
 * Tests array and collection helpers: joining, padding, trimming and blocking of arrays, map
 * merging and paging, a queue whose offer blocks when full, grouping with reduction, a fixed-size
 * deque that evicts from the far end, and order-keeping stream collectors. The queue test uses a
 * second thread and timed joins to observe blocking.
 */
package ru.torrario.util.core.collection;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.testng.annotations.Test;

import ru.torrario.collections.Streams;

public class CollectionsTest {

    @Test
    public void arraysJoinResizeAndSplit() {
        assertEquals(ArrayUtil.join(String.class, new String[]{"a", "b"}, "c"), new String[]{"a", "b", "c"});
        String[] same = {"a"};
        // Joining with nothing to append returns the same instance, not a copy.
        assertTrue(ArrayUtil.join(String.class, same) == same);
        // The array is padded with nulls up to the new length of 3.
        assertEquals(ArrayUtil.extendArray(String.class, same, 3), new String[]{"a", null, null});
        // Only trailing nulls are removed; the inner null stays.
        assertEquals(ArrayUtil.trimArray(String.class, new String[]{"a", null, "b", null, null}), new String[]{"a", null, "b"});
        // A call with no arguments counts as empty.
        assertTrue(ArrayUtil.isEmpty());
        assertFalse(ArrayUtil.isEmpty("x"));
        // Blocks hold at most 2 elements, and the last block holds the remainder, [5].
        Iterable<Integer[]> blocks = ArrayUtil.toIterable(new Integer[]{1, 2, 3, 4, 5}, 2);
        StringBuilder out = new StringBuilder();
        blocks.forEach(block -> out.append(Arrays.toString(block)));
        assertEquals(out.toString(), "[1, 2][3, 4][5]");
    }

    @Test
    public void collectionsJoinPageAndBlock() throws Exception {
        assertEquals(CollectionUtil.join(ImmutableMap.of("a", 1), ImmutableMap.of("b", 2)), ImmutableMap.of("a", 1, "b", 2));
        List<Integer> list = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        // Starting at 8 with a size of 5, the page is cut off at the end of the list and holds two
        // items; null arguments return the whole list, and a start past the end gives an empty
        // list.
        assertEquals(CollectionUtil.extractPage(list, 8, 5), Arrays.asList(8, 9));
        assertEquals(CollectionUtil.extractPage(list, null, null), list);
        assertEquals(CollectionUtil.extractPage(list, 20, 1), Collections.emptyList());

        // With capacity 1, offer on a full queue blocks instead of returning false, unlike a
        // standard bounded queue.
        BlockingQueue<String> queue = CollectionUtil.createFixedBlockingQueue(1);
        assertTrue(queue.offer("first"));
        Thread producer = new Thread(() -> queue.offer("second"));
        producer.start();
        // After waiting 200 ms the producer is still alive, which shows its offer is blocked.
        producer.join(200);
        assertTrue(producer.isAlive(), "offer on a full queue blocks");
        // take frees the slot, which lets the producer's pending offer complete.
        assertEquals(queue.take(), "first");
        producer.join(1000);
        assertEquals(queue.poll(1, TimeUnit.SECONDS), "second");
    }

    @Test
    public void mapReduceGroupsAndReduces() {
        // Empty strings are filtered out, the rest are grouped by length, and each group is
        // reduced to its size: lengths 1, 2, 2, 3 give {1:1, 2:2, 3:1}.
        Map<Integer, Integer> sums = MapReduceUtil.mapReduce(Arrays.asList("a", "bb", "cc", "ddd", ""), s -> !s.isEmpty(),
                String::length, strings -> strings.size());
        assertEquals(sums, ImmutableMap.of(1, 1, 2, 2, 3, 1));
    }

    @Test
    public void fixedDequeEvictsTheOppositeEnd() {
        FixedDeque<Integer, String> deque = new FixedDeque<>(2);
        assertNull(deque.add(1, "a"));
        assertNull(deque.add(2, "b"));
        // At capacity 2, adding on the right evicts the leftmost entry and returns its value "a".
        assertEquals(deque.add(3, "c"), "a");
        // Pushing on the left evicts from the right and returns "c", leaving keys 0 and 2.
        assertEquals(deque.push(0, "z", FixedDeque.Direction.LEFT), "c");
        assertEquals(deque.getKey(FixedDeque.Direction.LEFT), Integer.valueOf(0));
        assertEquals(deque.getKey(FixedDeque.Direction.RIGHT), Integer.valueOf(2));
        // Adding the existing key 2 replaces its value and returns the old "b"; the size stays 2.
        assertEquals(deque.add(2, "B"), "b");
        assertEquals(deque.size(), 2);
    }

    @Test
    public void streamsCollectorsKeepOrder() {
        // Keeps encounter order (b before a); the unique variant throws on a duplicate key, while
        // toLinkedHashMap tolerates it and gives 2 keys for x, y, x.
        Map<String, Integer> map = Stream.of(new AbstractMap.SimpleEntry<>("b", 1), new AbstractMap.SimpleEntry<>("a", 2))
                .collect(Streams.toUniqueLinkedHashMap());
        assertEquals(map.keySet().toString(), "[b, a]");
        assertThrows(UnsupportedOperationException.class, () -> Stream.of("x", "x").collect(Streams.toUniqueLinkedHashMap(s -> s, s -> s)));
        assertEquals(Stream.of("x", "y", "x").collect(Streams.toLinkedHashMap(s -> s, String::length)).size(), 2);
        assertEquals(Streams.lastOrNull(Arrays.asList(1, 2, 3)), Integer.valueOf(3));
        assertEquals(Streams.firstOrNull(Arrays.asList(1, 2, 3), i -> i > 1), Integer.valueOf(2));
    }
}
