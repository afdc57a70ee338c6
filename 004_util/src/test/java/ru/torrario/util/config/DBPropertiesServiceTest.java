/*
 * Runs DBPropertiesService against an H2 table and covers adding, reading, typed changes, batch
 * changes, removal and the exceptions for duplicate, missing and unconvertible properties.
 */
package ru.torrario.util.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.convert.support.DefaultConversionService;
import org.testng.annotations.Test;

import ru.torrario.util.config.db.DBPropertiesService;
import ru.torrario.util.config.exception.NoSuchPropertyException;
import ru.torrario.util.config.exception.PropertyDuplicateException;
import ru.torrario.util.config.exception.PropertyModifyException;
import ru.torrario.util.core.Pair;

public class DBPropertiesServiceTest {

    @Test
    public void storesChangesAndRemovesProperties() throws Exception {
        DBPropertiesService service = new DBPropertiesService();
        service.setDataSource(TestDataBase.create("service"));
        service.setConversionService(new DefaultConversionService());
        // The data source and conversion service are set before afterPropertiesSet, the order a
        // Spring container would use.
        service.afterPropertiesSet();

        service.add(new ConfigurationProperty("b.name", "Bob", "people"));
        service.add(new ConfigurationProperty("a.limit", "10", "limits", Integer.class));
        service.add(new ConfigurationProperty("c.name", "Cid", "people"));
        assertEquals(service.get("a.limit").getType(), Integer.class);
        assertNull(service.get("missing"));
        // Names come back in alphabetical order, not in the order the properties were added.
        assertEquals(names(service.getAll()), Arrays.asList("a.limit", "b.name", "c.name"));
        assertEquals(names(service.getBySource("people")), Arrays.asList("b.name", "c.name"));

        // The value " 20 " is expected back trimmed as "20". The null source keeps the stored
        // source "limits", and the pair holds the old property first and the new one second.
        Pair<ConfigurationProperty, ConfigurationProperty> changed = service.change(new ConfigurationProperty("a.limit", " 20 ", null));
        assertEquals(changed.first.getValue(), "10");
        assertEquals(changed.second.getValue(), "20");
        assertEquals(changed.second.getSource(), "limits");
        // A change that leaves the value the same returns null.
        assertNull(service.change(new ConfigurationProperty("a.limit", "20", null)));
        // "many" cannot be converted to the declared Integer type, so the change is refused.
        expectThrows(PropertyModifyException.class, () -> service.change(new ConfigurationProperty("a.limit", "many", null)));
        List<Pair<ConfigurationProperty, ConfigurationProperty>> list = service.change(Arrays.asList(
                new ConfigurationProperty("b.name", "Bobby", null), new ConfigurationProperty("c.name", "Cid", null)));
        // Only b.name really changed; the unchanged c.name adds no pair to the result.
        assertEquals(list.size(), 1);
        assertEquals(service.get("b.name").getValue(), "Bobby");

        expectThrows(PropertyDuplicateException.class, () -> service.add(new ConfigurationProperty("b.name", "again", "people")));
        expectThrows(NoSuchPropertyException.class, () -> service.change(new ConfigurationProperty("missing", "1", null)));
        expectThrows(NoSuchPropertyException.class, () -> service.remove("missing"));
        assertEquals(service.remove("c.name").getValue(), "Cid");
        assertEquals(service.getPropertiesNames(), Arrays.asList("a.limit", "b.name"));
    }

    static List<String> names(List<ConfigurationProperty> properties) {
        return properties.stream().map(ConfigurationProperty::getName).collect(Collectors.toList());
    }
}
