/*
 * Starts a Spring context over an H2 database that was seeded before the context starts. It checks
 * that startup synchronisation keeps or drops database rows and resolves a placeholder from them.
 * It also tests the Properties-style adapter, conversion to Properties by source, and the caching
 * decorator with the change events it publishes. The Events bean collects those events, so the
 * second test clears it before acting.
 */
package ru.torrario.util.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.ApplicationListener;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import ru.torrario.util.config.listener.PropertiesChangeEvent;
import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.core.convert.converter.ConfigurationPropertiesToPropertiesConverter;

public class PropertiesServiceContextTest {

    /**
     * Listener bean that records every PropertiesChangeEvent in arrival order for the assertions
     * to inspect.
     */
    public static class Events implements ApplicationListener<PropertiesChangeEvent> {
        final List<PropertiesChangeEvent> received = new ArrayList<>();

        @Override
        public void onApplicationEvent(PropertiesChangeEvent event) {
            received.add(event);
        }
    }

    private ClassPathXmlApplicationContext context;
    private JdbcTemplate jdbc;

    @BeforeClass
    public void startContext() throws Exception {
        DataSource dataSource = TestDataBase.create("context");
        jdbc = new JdbcTemplate(dataSource);
        // The rows are inserted before the context is created so that startup synchronisation sees
        // them.
        jdbc.update("insert into properties(name, value, source) values ('greeting', 'hi', 'app.properties')");
        jdbc.update("insert into properties(name, value, source) values ('stale', 'x', 'app.properties')");
        jdbc.update("insert into properties(name, value, source) values ('other', 'y', 'elsewhere')");
        context = new ClassPathXmlApplicationContext("config/properties-context.xml");
    }

    @AfterClass(alwaysRun = true)
    public void closeContext() {
        context.close();
    }

    @Test
    public void startupSynchronisesFilesAndResolvesPlaceholders() {
        ConfigurationPropertiesService service = context.getBean("dbPropertiesService", ConfigurationPropertiesService.class);
        // "stale" came from app.properties and is expected to be gone. "other", from another
        // source, stays.
        assertEquals(service.getPropertiesNames(), Arrays.asList("greeting", "who", "other", "extra.key", "priority.key"));
        assertNull(service.get("stale"));
        assertEquals(context.getBean("message"), "hi, world");

        SimplePropertiesAdapter adapter = new SimplePropertiesAdapter(service, "adapter");
        // Reading trims the stored " v1 " to "v1", but the next put returns the previous value
        // exactly as it was given.
        assertNull(adapter.put("adapted", " v1 "));
        assertEquals(adapter.get("adapted"), "v1");
        assertEquals(service.get("adapted").getSource(), "adapter");
        assertEquals(adapter.put("adapted", "v2"), " v1 ");
        assertTrue(adapter.remove("adapted"));
        assertNull(adapter.get("adapted"));

        Properties bySource = new ConfigurationPropertiesToPropertiesConverter(service).convert("app.properties");
        assertEquals(bySource.stringPropertyNames().size(), 2);
        assertEquals(bySource.getProperty("greeting"), "hi");
        // An empty source is expected to select every property, all 5 of them.
        assertEquals(new ConfigurationPropertiesToPropertiesConverter(service).convert("").size(), 5);
    }

    @Test
    public void decoratorCachesReadsAndPublishesChanges() {
        ConfigurationPropertiesService service = context.getBean("propertiesService", ConfigurationPropertiesService.class);
        Events events = context.getBean(Events.class);
        events.received.clear();

        service.add(new ConfigurationProperty("cached", "1", "test"));
        assertEquals(service.get("cached").getValue(), "1");
        // This update goes straight to the table and bypasses the decorator, so the cached "1" is
        // still returned.
        jdbc.update("update properties set value = '2' where name = 'cached'");
        assertEquals(service.get("cached").getValue(), "1", "served from the cache");

        Pair<ConfigurationProperty, ConfigurationProperty> change = service.change(new ConfigurationProperty("cached", "3", null));
        // The old value "2" shows that change reads the current row from the database rather than
        // from the cache.
        assertEquals(change.first.getValue(), "2");
        assertEquals(service.get("cached").getValue(), "3");
        service.remove("cached");

        // One event is expected per add, change and remove, in that order.
        assertEquals(events.received.size(), 3);
        assertEquals(events.received.get(0).getCreated().get(0).getName(), "cached");
        // Each value change is a pair of old and new values, with null standing for a side that is
        // absent.
        assertEquals(events.received.get(0).getValuesChange("cached").toString(), "null,1");
        assertEquals(events.received.get(1).getValuesChange("cached").toString(), "2,3");
        assertEquals(events.received.get(1).getUpdated().size(), 1);
        assertEquals(events.received.get(2).getDeleted().get(0).getValue(), "3");
        assertEquals(events.received.get(2).getValuesChange("cached").toString(), "3,null");
        assertTrue(events.received.get(2).getCreated().isEmpty());
    }
}
