/*
 * Builds a java.util.Properties from the ConfigurationProperty entries that
 * ConfigurationPropertiesService returns, either all of them or only those of one source.
 */
package ru.torrario.util.spring.core.convert.converter;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.convert.converter.Converter;

import ru.torrario.util.config.ConfigurationPropertiesService;
import ru.torrario.util.config.ConfigurationProperty;

/**
 * Класс {@code Converter}, позволяющий получить объект {@code Properties} из набора {@code ConfigurationProperty}.
 */
public class ConfigurationPropertiesToPropertiesConverter implements Converter<String, Properties> {
    private final ConfigurationPropertiesService propertiesService;

    public ConfigurationPropertiesToPropertiesConverter(ConfigurationPropertiesService propertiesService) {
        this.propertiesService = propertiesService;
    }

    @Override
    public Properties convert(String source) {
        final List<ConfigurationProperty> properties;
        // A null or empty source string selects every property through getAll; any other value is
        // passed to getBySource.
        if (StringUtils.isEmpty(source)) {
            properties = propertiesService.getAll();
        } else {
            properties = propertiesService.getBySource(source);
        }

        final Properties result = new Properties();
        for (ConfigurationProperty property : properties) {
            // setProperty overwrites, so if two properties share a name the later one in the list
            // wins; Properties throws NullPointerException on a null name or value.
            result.setProperty(property.getName(), property.getValue());
        }
        return result;
    }
}
