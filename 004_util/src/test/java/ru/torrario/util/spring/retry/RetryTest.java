/*
 * Exercises three retry helpers built on Spring Retry's RetryTemplate: GenericRetryInterceptor
 * applied through a Spring AOP proxy, CauseClassifier inside an ExceptionClassifierRetryPolicy,
 * and TxDeadlineAwareRetryTemplate running inside a transaction with a timeout. Each test wires
 * its template, runs a callback that fails on purpose, and counts attempts in an AtomicInteger to
 * see how many times the retry loop ran.
 */
package ru.torrario.util.spring.retry;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.retry.policy.ExceptionClassifierRetryPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.TransactionTimedOutException;
import org.springframework.transaction.support.TransactionTemplate;
import org.testng.annotations.Test;

public class RetryTest {

    /**
     * Runtime retention keeps the marker visible to reflection while the program runs; the first
     * test hands it to the interceptor as the annotation that selects retried methods.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Retried {
    }

    public interface Service {
        /**
         * Only flaky() carries the marker, so the test expects flaky() to be retried and once() to
         * run a single time.
         */
        @Retried
        String flaky();

        String once();
    }

    public static class FlakyService implements Service {
        /**
         * Counts every call on the target, including calls that throw; the tests read it and reset
         * it directly.
         */
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public String flaky() {
            // Calls 1 and 2 fail and call 3 succeeds, so three attempts are exactly enough and the
            // counter reads 3 after the success.
            if (calls.incrementAndGet() < 3) throw new IllegalStateException("attempt " + calls.get());
            return "done";
        }

        @Override
        public String once() {
            calls.incrementAndGet();
            throw new IllegalStateException("no retry");
        }
    }

    @Test
    public void interceptorRetriesAnnotatedMethodsAndWarnsOnEachFailure() {
        RetryTemplate template = new RetryTemplate();
        // Three attempts in all: the first call plus the two retries that FlakyService's two
        // failures need.
        template.setRetryPolicy(new SimpleRetryPolicy(3));
        template.registerListener(new WarnOnRetryListener());
        GenericRetryInterceptor interceptor = new GenericRetryInterceptor();
        interceptor.setTemplate(template);
        interceptor.setInterceptableAnnotation(Retried.class);
        FlakyService target = new FlakyService();
        ProxyFactory factory = new ProxyFactory(target);
        factory.addAdvice(interceptor);
        AtomicInteger passes = new AtomicInteger();
        // This counting advice is added after the retry interceptor, so it sits inside it in the
        // chain. Each retried attempt passes through it again, and passes equal to 3 shows that a
        // retry re-enters the rest of the chain.
        factory.addAdvice((MethodInterceptor) invocation -> {
            passes.incrementAndGet();
            return invocation.proceed();
        });
        Service service = (Service) factory.getProxy();

        assertEquals(service.flaky(), "done");
        assertEquals(target.calls.get(), 3);
        assertEquals(passes.get(), 3);
        // Reset so that the next count covers once() alone.
        target.calls.set(0);
        expectThrows(IllegalStateException.class, service::once);
        assertEquals(target.calls.get(), 1);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void causeClassifierChoosesThePolicyByTheCause() {
        ExceptionClassifierRetryPolicy policy = new ExceptionClassifierRetryPolicy();
        // The classifier gets the wrapper type, the cause type and the policy to use when both
        // match. An UncheckedIOException with an IOException cause gets four attempts, while an
        // IllegalStateException with the same cause gets one, so a matching cause alone does not
        // select the policy.
        policy.setExceptionClassifier(new CauseClassifier(UncheckedIOException.class, IOException.class, new SimpleRetryPolicy(4)));
        RetryTemplate template = new RetryTemplate();
        template.setRetryPolicy(policy);

        AtomicInteger attempts = new AtomicInteger();
        expectThrows(UncheckedIOException.class, () -> template.execute(context -> {
            attempts.incrementAndGet();
            throw new UncheckedIOException(new IOException("io"));
        }));
        assertEquals(attempts.get(), 4);

        attempts.set(0);
        expectThrows(IllegalStateException.class, () -> template.execute(context -> {
            attempts.incrementAndGet();
            throw new IllegalStateException(new IOException("io"));
        }));
        assertEquals(attempts.get(), 1);
    }

    @Test
    public void txDeadlineStopsRetrying() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // transaction manager and DataSourceUtils work on the same database.
        DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:retry;DB_CLOSE_DELAY=-1", "sa", "");
        TxDeadlineAwareRetryTemplate template = new TxDeadlineAwareRetryTemplate(dataSource);
        // At 300 ms per attempt, 100 attempts would take 30 seconds, so stopping early can only
        // come from the transaction deadline.
        template.setRetryPolicy(new SimpleRetryPolicy(100));
        TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // With a one-second timeout and 300 ms per attempt, the deadline passes during about the
        // fourth attempt; the bounds of 3 to 9 in the assertion leave room for timing jitter.
        transaction.setTimeout(1);
        AtomicInteger attempts = new AtomicInteger();
        IllegalStateException error = expectThrows(IllegalStateException.class, () -> transaction.executeWithoutResult(status ->
                template.execute(context -> {
                    // Takes the connection bound to the surrounding transaction, as real data
                    // access inside the retried callback would.
                    DataSourceUtils.getConnection(dataSource);
                    attempts.incrementAndGet();
                    Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS);
                    throw new IllegalStateException("busy");
                })));
        assertTrue(attempts.get() >= 3 && attempts.get() < 10, "attempts " + attempts.get());
        // The test expects the callback's own IllegalStateException to be thrown, with the
        // TransactionTimedOutException attached to it as its first suppressed exception.
        assertTrue(error.getSuppressed()[0] instanceof TransactionTimedOutException);
    }
}
