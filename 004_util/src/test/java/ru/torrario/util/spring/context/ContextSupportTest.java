/*
 * Checks event, message and conversion helpers. Events from a context go to synchronous and
 * asynchronous listeners on different threads, and a batching handler delivers by page size and by
 * time. Message sources look up keys through the class hierarchy, and conversion helpers cover
 * null sources, collections and bean mapping. The listeners are created by the context from XML,
 * so they report through static fields that the test reads after publishing.
 */
package ru.torrario.util.spring.context;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dozer.DozerBeanMapper;
import org.springframework.context.ApplicationListener;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.convert.ConverterNotFoundException;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.testng.annotations.Test;

import ru.torrario.util.config.ConfigurationProperty;
import ru.torrario.util.config.listener.PropertiesChangeEvent;
import ru.torrario.util.spring.context.event.AsyncApplicationListener;
import ru.torrario.util.spring.context.event.AsyncEventHandler;
import ru.torrario.util.spring.context.event.ClusterSupportApplicationEvent;
import ru.torrario.util.spring.context.support.ClassRelativeMessageSource;
import ru.torrario.util.spring.context.support.ClassRelativeMessageSourceFactory;
import ru.torrario.util.spring.context.support.VoidSupportedConversionService;
import ru.torrario.util.spring.core.convert.converter.CollectionConverter;
import ru.torrario.util.spring.core.convert.converter.ConverterToFunctionAdapter;
import ru.torrario.util.spring.core.convert.converter.MapperConverter;

public class ContextSupportTest {

    /**
     * Static because the context, not the test, creates the listener instances. The volatile
     * fields make names written on listener threads visible to the test thread. The latch counts
     * down only once, so just the first async delivery releases the wait.
     */
    static final CountDownLatch ASYNC_DELIVERED = new CountDownLatch(1);
    static volatile String asyncThread;
    static volatile String syncThread;

    public static class AsyncListener implements AsyncApplicationListener<PropertiesChangeEvent> {
        @Override
        public void onApplicationEvent(PropertiesChangeEvent event) {
            asyncThread = Thread.currentThread().getName();
            ASYNC_DELIVERED.countDown();
        }
    }

    public static class SyncListener implements ApplicationListener<PropertiesChangeEvent> {
        @Override
        public void onApplicationEvent(PropertiesChangeEvent event) {
            syncThread = Thread.currentThread().getName();
        }
    }

    @Test
    public void multicasterDeliversAsyncListenersOnAnotherThread() throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/events-context.xml")) {
            context.publishEvent(new PropertiesChangeEvent());
            // Waits up to 5 seconds for the async listener. The sync listener has already run by
            // the time publishEvent returns, so its thread name is the caller's.
            assertTrue(ASYNC_DELIVERED.await(5, TimeUnit.SECONDS));
            assertEquals(syncThread, Thread.currentThread().getName());
            assertNotEquals(asyncThread, Thread.currentThread().getName());
        }

        PropertiesChangeEvent event = new PropertiesChangeEvent(Collections.singletonList(new ConfigurationProperty("a", "1", "s")), null, null);
        // The external copy is marked not internal and keeps the original timestamp and creation
        // time of the source event.
        ClusterSupportApplicationEvent external = event.externalCopy();
        assertFalse(external.isInternal());
        assertTrue(event.isInternal());
        assertEquals(external.getOriginalTimestamp(), event.getOriginalTimestamp());
        assertEquals(((PropertiesChangeEvent) external).getCreated(), event.getCreated());
    }

    @Test
    public void asyncEventHandlerDeliversByPageAndByTime() throws Exception {
        // Copy-on-write list because the handler's pool thread adds blocks while the test thread
        // polls the size.
        List<List<Integer>> blocks = new CopyOnWriteArrayList<>();
        AsyncEventHandler<Integer> handler = new AsyncEventHandler<>(blocks::add);
        handler.setPool(Executors.newSingleThreadExecutor());
        // With a page size of 2 and a 200 ms interval, events 1 and 2 fill a page and go out
        // together. Event 3 never fills a page and goes out alone once the interval passes, giving
        // [[1, 2], [3]].
        handler.setNotifyPageSize(2);
        handler.setNotifyTimeInterval(200);
        handler.afterPropertiesSet();
        handler.processEvent(1);
        handler.processEvent(2);
        handler.processEvent(3);
        // Polls for up to about 2 seconds for the second block before destroy stops the handler.
        for (int i = 0; i < 100 && blocks.size() < 2; i++) Thread.sleep(20);
        handler.destroy();
        assertEquals(blocks, Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)));
    }

    public static class Base {
    }

    public static class Child extends Base {
    }

    @Test
    public void messagesFollowTheClassHierarchy() {
        // With true, lookup continues to the superclass, so both keys resolve and keySet is their
        // union. With false, farewell is not found and the supplied default "none" comes back, so
        // farewell is only reachable through Base.
        ClassRelativeMessageSource source = new ClassRelativeMessageSource(Child.class, true);
        assertEquals(source.getMessage("greeting", null, Locale.ROOT), "hi");
        assertEquals(source.getMessage("farewell", null, Locale.ROOT), "bye");
        assertEquals(source.keySet(), new java.util.HashSet<>(Arrays.asList("greeting", "farewell")));
        ClassRelativeMessageSource shallow = new ClassRelativeMessageSource(Child.class, false);
        assertEquals(shallow.getMessage("farewell", null, "none", Locale.ROOT), "none");

        ClassRelativeMessageSourceFactory factory = new ClassRelativeMessageSourceFactory();
        factory.setDeep(true);
        MessageSource cached = factory.getValue(Child.class);
        // The factory returns the same instance for the same class, so sources are cached per
        // class.
        assertSame(factory.getValue(Child.class), cached);
        assertEquals(cached.getMessage("farewell", null, Locale.ROOT), "bye");
    }

    public static class Source {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Target {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    public void conversionHelpers() {
        // The registered converter goes from Void to String, and the null source is expected to
        // reach it. String to Integer has no converter here, so that call throws.
        VoidSupportedConversionService service = new VoidSupportedConversionService();
        service.addConverter(new GenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Collections.singleton(new ConvertiblePair(Void.class, String.class));
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                return "none";
            }
        });
        assertEquals(service.convert(null, TypeDescriptor.valueOf(String.class)), "none");
        expectThrows(ConverterNotFoundException.class, () -> service.convert("x", Integer.class));

        CollectionConverter<String, Integer> lengths = new CollectionConverter<>(String::length);
        assertEquals(lengths.convert(Arrays.asList("a", "bcd")), Arrays.asList(1, 3));
        // A null collection converts to an empty list rather than to null.
        assertEquals(lengths.convert(null), Collections.emptyList());
        assertEquals(new ConverterToFunctionAdapter<String, Integer>(String::length).apply("ab"), Integer.valueOf(2));

        Source source = new Source();
        source.setName("Ann");
        // Dozer copies properties with matching names, here name from Source to Target; convert
        // and apply give the same result.
        MapperConverter<Source, Target> mapper = new MapperConverter<>(new DozerBeanMapper(), Target.class);
        assertEquals(mapper.convert(source).getName(), "Ann");
        assertEquals(mapper.apply(source).getName(), "Ann");
    }
}
