/*
 * Starts one shared XML application context and checks the beans it builds: plain values made by a
 * custom namespace, factory beans that sort, pad and merge collections, property editors that fill
 * typed setters, and auto-proxying that wraps beans with interceptors. The nested classes are the
 * bean types that the context refers to by class name. Each test only reads the context, so the
 * tests can run in any order against the same instance.
 */
package ru.torrario.util.spring;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.Advised;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.io.ClassPathResource;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.beans.factory.config.MapMergeFactoryBean;
import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.spring.util.ParametrizedBean;

public class HelpersTest {

    /**
     * Implements Ordered so that ordering factory beans can sort items by getOrder. toString
     * returns only the name, so a list of items prints as its names.
     */
    public static class Item implements Ordered {
        final String name;
        final int order;

        public Item(String name, int order) {
            this.name = name;
            this.order = order;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Receives the parameter list through ParametrizedBean; the test reads the field directly to
     * see what the context passed in.
     */
    public static class Parametrized implements ParametrizedBean {
        List<String> parameters;

        @Override
        public void setParameters(List<String> parameters) {
            this.parameters = parameters;
        }
    }

    /**
     * The setters take a TimeUnit and a Pair, so the context has to turn its string values into
     * these types before it calls them.
     */
    public static class Edited {
        TimeUnit unit;
        Pair<String, String> pair;

        public void setUnit(TimeUnit unit) {
            this.unit = unit;
        }

        public void setPair(Pair<String, String> pair) {
            this.pair = pair;
        }
    }

    public interface Greeter {
        String greet(String name);
    }

    public static class HelloGreeter implements Greeter {
        @Override
        public String greet(String name) {
            return "hello " + name;
        }
    }

    /**
     * Counts every call it intercepts and then calls proceed, so the wrapped method still returns
     * its own result.
     */
    public static class Counting implements MethodInterceptor {
        int calls;

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            calls++;
            return invocation.proceed();
        }
    }

    /**
     * Built once before the tests and closed afterwards; alwaysRun closes it even when a test
     * fails or is skipped.
     */
    private ClassPathXmlApplicationContext context;

    @BeforeClass
    public void startContext() {
        context = new ClassPathXmlApplicationContext("spring/helpers-context.xml");
    }

    @AfterClass(alwaysRun = true)
    public void closeContext() {
        context.close();
    }

    @Test
    public void modelNamespaceGivesTheBeans() {
        Pair<?, ?> pair = context.getBean("pair", Pair.class);
        assertEquals(pair.first, 1);
        assertEquals(pair.second, String.class);
        // GregorianCalendar months start at zero, so month 1 here means February.
        assertEquals(context.getBean("day"), new GregorianCalendar(2024, 1, 1).getTime());
        assertEquals(context.getBean("moment", Date.class), new GregorianCalendar(2024, 1, 1, 10, 20, 30).getTime());
        assertEquals(context.getBean("chosen"), "present");
        assertEquals(context.getBean("defaulted"), "fallback");
        assertEquals(context.getBean("names"), Arrays.asList("present", "fallback"));
        SqlScriptDescriptor script = context.getBean("script", SqlScriptDescriptor.class);
        assertEquals(script.getResource(), new ClassPathResource("spring/script.sql"));
        // The delimiter is compared as the char '/'.
        assertEquals(script.getScriptDelimiter(), '/');
        assertTrue(script.isContinueOnError());
        assertTrue(script.isContinueOnMissing());
        assertEquals(script.getOrder(), 5);
        assertEquals(context.getBean("max"), Integer.MAX_VALUE);
    }

    @Test
    public void factoryBeansAndEditors() {
        assertEquals(context.getBean("items").toString(), "[first, second]");
        assertEquals(context.getBean("initializedItems").toString(), "[first, second]");
        // The expected list shows the two given values padded with "-" up to four entries.
        assertEquals(context.getBean("fixed"), Arrays.asList("a", "b", "-", "-"));
        // The merged list keeps the repeated "x", while the merged set built from the same kind of
        // input collapses it.
        assertEquals(context.getBean("mergedList"), Arrays.asList("x", "y", "x"));
        assertEquals(context.getBean("mergedSet"), new HashSet<>(Arrays.asList("x", "y")));
        assertEquals(context.getBean("mergedMap"), Map.of("a", "1", "b", "2"));
        Parametrized parametrized = (Parametrized) context.getBean("parametrized", List.class).get(0);
        assertEquals(parametrized.parameters, Arrays.asList("p1", "p2"));

        // Built by hand instead of taken from the context, because afterPropertiesSet must fail.
        // Both source maps hold key k, and the message names that key.
        MapMergeFactoryBean<String, String> duplicates = new MapMergeFactoryBean<>();
        duplicates.setSourceMaps(Arrays.asList(Collections.singletonMap("k", "1"), Collections.singletonMap("k", "2")));
        assertEquals(expectThrows(IllegalArgumentException.class, duplicates::afterPropertiesSet).getMessage(), "Duplicate key for maps: k");

        Edited edited = context.getBean(Edited.class);
        assertEquals(edited.unit, TimeUnit.HOURS);
        assertEquals(edited.pair.first, "a");
        assertEquals(edited.pair.second, "b");
    }

    @Test
    public void autoProxyAddsTheAdditionalInterceptors() {
        Greeter greeter = context.getBean("greeter", Greeter.class);
        Greeter plain = context.getBean("plainGreeter", Greeter.class);
        Counting counting = context.getBean("counting", Counting.class);
        Counting recording = context.getBean("recording", Counting.class);
        assertEquals(greeter.greet("Ann"), "hello Ann");
        assertEquals(plain.greet("Bob"), "hello Bob");
        // counting saw two calls, one per greeter, while recording saw one. So counting wraps both
        // proxies and recording wraps only greeter, which matches the advisor counts of 2 and 1.
        assertEquals(counting.calls, 2);
        assertEquals(recording.calls, 1);
        assertEquals(((Advised) greeter).getAdvisors().length, 2);
        assertEquals(((Advised) plain).getAdvisors().length, 1);
    }
}
