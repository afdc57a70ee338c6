/*
 * Placeholder configurer whose values come from a ConfigurationPropertiesService bean rather than
 * from its property files. During bean factory post-processing it first fetches a
 * PropertiesSynchronizer bean by name and passes it the configured locations. It then fetches the
 * properties service, and only after that runs the standard placeholder processing.
 * resolvePlaceholder ignores the Properties it is given and asks the service, so
 * postProcessBeanFactory must run before any placeholder is resolved.
 */
package ru.torrario.util.spring.beans.factory;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

import ru.torrario.util.config.ConfigurationPropertiesService;
import ru.torrario.util.config.ConfigurationProperty;
import ru.torrario.util.config.PropertiesSynchronizer;

public class ExternalPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements InitializingBean, StringValueResolver {

    private Resource[] locations;
    private final String propertiesServiceBeanName;
    private ConfigurationPropertiesService propertiesService;
    private final String synchronizerBeanName;

    public ExternalPropertyPlaceholderConfigurer(String propertiesServiceBeanName, String synchronizerBeanName) {
        this.propertiesServiceBeanName = propertiesServiceBeanName;
        this.synchronizerBeanName = synchronizerBeanName;
    }

    @Override
    public void setLocation(Resource location) { setLocations(location); }

    /**
     * Locations are kept here for the synchronizer, and they reach the parent only in
     * afterPropertiesSet.
     */
    @Override
    public void setLocations(Resource... locations) { this.locations = locations; }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // The synchronizer gets the locations before the properties service bean is fetched and
        // before any placeholder in bean definitions is replaced.
        PropertiesSynchronizer synchronizer = beanFactory.getBean(synchronizerBeanName, PropertiesSynchronizer.class);
        synchronizer.synchronizeProperties(locations);
        propertiesService = beanFactory.getBean(propertiesServiceBeanName, ConfigurationPropertiesService.class);
        super.postProcessBeanFactory(beanFactory);
    }

    /**
     * Resolver used by resolveStringValue. It merges properties only to satisfy the
     * resolvePlaceholder signature, and an IOException from loading becomes an
     * IllegalArgumentException that names the placeholder.
     */
    private final PropertyPlaceholderHelper.PlaceholderResolver placeholderResolver = new PropertyPlaceholderHelper.PlaceholderResolver() {
        @Override
        public String resolvePlaceholder(String placeholderName) {
            try {
                return ExternalPropertyPlaceholderConfigurer.this.resolvePlaceholder(placeholderName, mergeProperties());
            } catch (IOException ex) {
                throw new IllegalArgumentException(String.format("Could not resolve placeholder '%s' properties: %s", placeholderName, ex.getMessage()), ex);
            }
        }
    };

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        ConfigurationProperty property = propertiesService.get(placeholder);
        // A name unknown to the service fails with IllegalArgumentException. A known property
        // whose value is null resolves to the empty string.
        Assert.notNull(property, String.format("Could not resolve placeholder '%s'", placeholder));
        return property.getValue() != null ? property.getValue() : "";
    }

    @Override
    public String resolveStringValue(String strValue) {
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix, valueSeparator, ignoreUnresolvablePlaceholders);
        return helper.replacePlaceholders(strValue, placeholderResolver);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Passes the locally kept locations on to the parent unchanged.
        super.setLocations(locations);
    }
}
