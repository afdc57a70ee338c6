/*
 * Checks runtime helpers that need real side effects: a context whose validation fails, a
 * transaction manager that logs to stderr, executor factories and a wrapper that limits queue
 * size, assertion and reflection utilities, and a Spring context started by a servlet container.
 * capturingStderr swaps System.err for a buffer so that tests can assert on log text. Some tests
 * poll or wait on threads with a time limit instead of asserting right away.
 */
package ru.torrario.util.spring;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.testng.annotations.Test;

import ru.torrario.util.config.TestDataBase;
import ru.torrario.util.config.exception.NoSuchPropertyException;
import ru.torrario.util.spring.scheduling.concurrent.BoundedExecutorWrapper;
import ru.torrario.util.spring.scheduling.concurrent.ExecutorUtil;
import ru.torrario.util.spring.transaction.LoggableTransactionManager;
import ru.torrario.util.spring.transaction.support.TransactionUtil;
import ru.torrario.util.spring.util.ReflectionUtil;

public class RuntimeHelpersTest {

    /**
     * Replaces System.err with an auto-flushing buffer while action runs and puts back the
     * original in finally, so an assertion failing inside action still restores stderr. The text
     * is read only after the stream has been restored.
     */
    private static String capturingStderr(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString();
    }

    @Test
    public void validationFailsTheContextOnceAfterAllValidators() {
        String log = capturingStderr(() -> {
            // The context must fail with a single exception that reports both fatal errors, rather
            // than stopping at the first one.
            BeanDefinitionValidationException error = expectThrows(BeanDefinitionValidationException.class,
                    () -> new ClassPathXmlApplicationContext("spring/validation-context.xml"));
            assertEquals(error.getMessage(), "Found '2' fatal errors during validation of the application context");
        });
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of matches. For example, "a validated b validated" splits into ["a ", " b ", ""],
        // which gives 2. Three "validated" lines show that all validators ran before the context
        // failed.
        assertEquals(log.split("validated", -1).length - 1, 3, log);
        assertTrue(log.contains("BeanFactoryValidationProcessor - invalid value") && log.contains("BeanFactoryValidationProcessor - invalid jvm"), log);
    }

    @Test
    public void loggableTransactionManagerAndTransactionUtil() throws Exception {
        DataSource dataSource = TestDataBase.create("transactions");
        LoggableTransactionManager manager = new LoggableTransactionManager();
        manager.setDataSource(dataSource);
        TransactionTemplate template = new TransactionTemplate(manager);
        template.setName("work");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);

        // An array holds the dates because lambdas cannot assign local variables.
        Date[] starts = new Date[3];
        String log = capturingStderr(() -> {
            template.executeWithoutResult(status -> {
                assertTrue(TransactionUtil.isTransactionActive());
                // Two reads inside one transaction are expected to return the very same Date
                // instance (assertSame), while the next transaction gets a different one.
                starts[0] = TransactionUtil.getTransactionStartDate();
                starts[1] = TransactionUtil.getTransactionStartDate();
                jdbc.update("insert into properties(name, value) values ('kept', '1')");
            });
            expectThrows(IllegalStateException.class, () -> template.executeWithoutResult(status -> {
                starts[2] = TransactionUtil.getTransactionStartDate();
                jdbc.update("insert into properties(name, value) values ('lost', '1')");
                // Throwing from the callback rolls back the second transaction, so the 'lost' row
                // never appears and only 'kept' is listed.
                throw new IllegalStateException("fail");
            }));
        });
        assertSame(starts[1], starts[0]);
        assertNotSame(starts[2], starts[0]);
        assertEquals(jdbc.queryForList("select name from properties", String.class), Arrays.asList("kept"));
        assertTrue(log.contains("Begin tx") && log.contains("[work]"), log);
        assertTrue(log.contains("Commit tx") && log.contains("Rollback tx"), log);
        // Outside any transaction the helper reports no transaction, and asking for a start date
        // throws IllegalStateException instead of returning null.
        assertFalse(TransactionUtil.isTransactionActive());
        expectThrows(IllegalStateException.class, TransactionUtil::getTransactionStartDate);
    }

    @Test
    public void executorsAndBoundedWrapper() throws Exception {
        ExecutorService fixed = ExecutorUtil.createFixedPool("fixed", 2);
        List<Future<?>> futures = Arrays.asList(fixed.submit(() -> { }), fixed.submit(() -> {
            throw new IllegalArgumentException("task failed");
        }));
        // The collected message is the task's own "task failed". An ExecutionException wrapping it
        // would carry the cause's toString, so the helper stores the cause itself.
        Collection<Throwable> errors = ExecutorUtil.awaitFutures(futures);
        assertEquals(errors.iterator().next().getMessage(), "task failed");
        RuntimeException wrapped = expectThrows(RuntimeException.class,
                () -> ExecutorUtil.awaitFuturesAndThrow(futures, e -> new RuntimeException(e.size() + " failed")));
        assertEquals(wrapped.getMessage(), "1 failed");
        fixed.shutdown();
        assertTrue(fixed.isTerminated());

        ExecutorService monitored = ExecutorUtil.createExecutorWithSizeMonitoring("monitored", 1, 10);
        assertNull(monitored.submit(() -> null).get());
        monitored.shutdown();
        // The monitor thread is named after the pool with "MonitoringQueueSizeTask" appended.
        // After shutdownNow it must end within the 5-second join.
        ExecutorUtil.createExecutorWithSizeMonitoring("stopped", 1, 10).shutdownNow();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("stoppedMonitoringQueueSizeTask")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        ExecutorService pool = ExecutorUtil.createPool("pool", 1, new LinkedBlockingQueue<>());
        // Thread names are built from the pool name plus "Executor-" and an index starting at 0.
        assertEquals(pool.submit(() -> Thread.currentThread().getName()).get(), "poolExecutor-0");
        pool.shutdown();

        CountDownLatch release = new CountDownLatch(1);
        BoundedExecutorWrapper bounded = ExecutorUtil.boundExecutor(Executors.newCachedThreadPool(), 1);
        // The task blocks on the latch, so it holds the single slot while the next lines run.
        Future<?> running = bounded.submit(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // A task that is running still counts toward the queue size, so the limit of 1 is reached
        // and trySubmit returns null instead of blocking.
        assertEquals(bounded.getQueueSize(), 1);
        assertNull(bounded.trySubmit(() -> { }));
        release.countDown();
        running.get(5, TimeUnit.SECONDS);
        // The count may drop only after the future completes, so the loop polls for up to about
        // one second before the next submit is expected to be accepted.
        for (int i = 0; i < 100 && bounded.getQueueSize() > 0; i++) Thread.sleep(10);
        assertNotNull(bounded.trySubmit(() -> { }));
        bounded.shutdown();
        assertTrue(bounded.awaitTermination(5, TimeUnit.SECONDS));
    }

    /**
     * Holds fields of several generic shapes for the reflection helpers to inspect. The
     * two-argument constructor is the one createNewInstance must pick for ("Ann", 5).
     */
    public static class Holder {
        private String name;
        private List<Integer> numbers;
        private Integer[] more;
        private List<List<Integer>> nested;

        public Holder() {
        }

        public Holder(String name, Integer number) {
            this.name = name;
            this.numbers = Arrays.asList(number);
        }

        public String getName() {
            return name;
        }
    }

    @Test
    public void assertAndReflection() throws Exception {
        expectThrows(NoSuchPropertyException.class, () -> Assert.isTrue(false, "missing", NoSuchPropertyException.class));
        Assert.isTrue(true, "fine", NoSuchPropertyException.class);
        assertEquals(expectThrows(IllegalStateException.class, () -> Assert.notNull(null, "no value", IllegalStateException.class)).getMessage(), "no value");
        // Without an exception class, the message is used as a format with the extra arguments, so
        // "%s is %s" with "x" and "null" becomes "x is null".
        assertEquals(expectThrows(IllegalArgumentException.class, () -> Assert.notNull(null, "%s is %s", "x", "null")).getMessage(), "x is null");

        Holder holder = ReflectionUtil.createNewInstance(Holder.class, "Ann", 5);
        assertEquals(ReflectionUtil.findGetter(Holder.class, "name").invoke(holder), "Ann");
        Field name = Holder.class.getDeclaredField("name");
        ReflectionUtil.set(name, holder, "Bob");
        assertEquals(ReflectionUtil.get(name, holder), "Bob");
        // Two threads each call get 100000 times on the same Field. invokeAll waits for both
        // tasks, and read.get rethrows any exception raised in them.
        ExecutorService readers = Executors.newFixedThreadPool(2);
        Callable<Object> reads = () -> {
            for (int i = 0; i < 100000; i++) ReflectionUtil.get(name, holder);
            return null;
        };
        for (Future<Object> read : readers.invokeAll(Arrays.asList(reads, reads))) read.get();
        readers.shutdown();
        assertEquals(ReflectionUtil.getDeclaredGenericClasses(Holder.class, Number.class), Set.of(Integer.class));
        assertEquals(ReflectionUtil.getDeclaredGenericFields(Holder.class, Integer.class).size(), 2);
    }

    @Test
    public void contextLoaderRegistersTheShutdownHookInAServletContainer() throws Exception {
        // Port 0 lets Jetty pick a free port, since the test never sends requests.
        Server server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setInitParameter("contextConfigLocation", "classpath:spring/web-context.xml");
        handler.addEventListener(new ContextLoaderListener());
        server.setHandler(handler);
        server.start();
        try {
            AbstractApplicationContext context = (AbstractApplicationContext) WebApplicationContextUtils.getRequiredWebApplicationContext(handler.getServletContext());
            // shutdownHook is a private field of AbstractApplicationContext, so it is read through
            // reflection. A non-null value shows that the hook was registered while the container
            // started the context.
            Field hook = AbstractApplicationContext.class.getDeclaredField("shutdownHook");
            hook.setAccessible(true);
            Thread registered = (Thread) hook.get(context);
            assertNotNull(registered);
            // removeShutdownHook returns true only if the runtime had this thread registered.
            // Removing it also keeps the hook from running at JVM exit after the server has
            // stopped.
            assertTrue(Runtime.getRuntime().removeShutdownHook(registered));
        } finally {
            server.stop();
        }
    }
}
