/*
 * Placeholder configurer that can swap each configured property resource for one that a
 * FileSystemPropertiesExtracter produces under an external root directory. The overridden setters
 * only capture the locations. The parent receives them in afterPropertiesSet, so that method must
 * run before properties are merged. The merged properties are also exposed as a singleton
 * Properties factory product and are used to resolve placeholders in any string.
 */
package ru.torrario.util.spring.beans.factory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

public class ExternalFilePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements InitializingBean, FactoryBean<Properties>, StringValueResolver {

	private final FileSystemPropertiesExtracter extracter;
    private File rootPathToExternalProperties;
    private Resource[] locations;

    public ExternalFilePropertyPlaceholderConfigurer(FileSystemPropertiesExtracter extracter) {
		this.extracter = extracter;
	}

	public void setRootPathToExternalProperties(File rootPathToExternalProperties) {
        this.rootPathToExternalProperties = rootPathToExternalProperties;
    }

    @Override
    public void setLocation(Resource location) { setLocations(location); }

    /**
     * Keeps the locations here instead of passing them to the parent, because afterPropertiesSet
     * first decides whether external copies replace them.
     */
    @Override
    public void setLocations(Resource... locations) { this.locations = locations; }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Substitution happens only when both the locations and the root are set, and it keeps
        // their order: two locations give two extracted resources. An empty locations array leaves
        // the list empty, so the parent gets null.
        if ((locations != null) && (rootPathToExternalProperties != null)) {
            List<Resource> externalResources = new ArrayList<Resource>(locations.length);
            for (Resource resource : locations) {
                externalResources.add(extracter.extractResource(rootPathToExternalProperties, resource));
            }
            super.setLocations(!externalResources.isEmpty() ? externalResources.toArray(new Resource[externalResources.size()]) : null);
        } else {
            super.setLocations(locations);
        }
        // Both fields are cleared after handing off, so a second call finds locations null and
        // passes null to the parent.
        rootPathToExternalProperties = null;
        locations = null;
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public Properties getObject() throws Exception {
        return mergeProperties();
    }

    @Override
	public String resolveStringValue(String strValue) {
        try {
            // A new helper is built on each call from the inherited prefix, suffix, separator and
            // ignore flag, and the properties are merged again every time.
            PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix, valueSeparator, ignoreUnresolvablePlaceholders);
            return helper.replacePlaceholders(strValue, mergeProperties());
        } catch (IOException ex) {
            throw new RuntimeException("Could not load properties", ex);
        }
	}
}
