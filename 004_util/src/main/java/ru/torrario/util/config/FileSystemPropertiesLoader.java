/*
 * Loads settings files from an external directory into the properties service by overriding two
 * hooks of the inherited synchronizer. When the parent reads a resource's external file,
 * getExternalProperties can rename every key by appending a postfix configured for that resource.
 * synchronizeProperties then hands only non-empty external sets on to the parent.
 */
package ru.torrario.util.config;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.util.PropertiesPersister;

import ru.torrario.util.core.Pair;

/**
 * Загрузчик настроечных файлов из заданной файловой системы в сервис настроек
 */
public class FileSystemPropertiesLoader extends FileSystemPropertiesSynchronizer {
	
	/**
	 * Keyed by resource; for example, a postfix ".alt" turns "db.url" into "db.url.alt" for that
	 * resource's file. When null, no keys are renamed.
	 */
	private Map<Resource, String> appendPostfixMap;
	
	public FileSystemPropertiesLoader(String propertiesServiceBeanName) {
		super(propertiesServiceBeanName);
	}

	public void setAppendPostfixMap(Map<Resource, String> appendPostfixMap) {
		this.appendPostfixMap = appendPostfixMap;
	}

	@Override
	protected void synchronizeProperties(ConfigurationPropertiesService propertiesService, String source, Properties defaultProperties, Properties externalProperties) {
		// An empty external set means there is nothing to load, so the parent is not called.
		// Passing externalProperties in both slots lets the file contents stand in for the
		// defaults, and the supplied defaults are ignored.
		if (!externalProperties.isEmpty()) {
			super.synchronizeProperties(propertiesService, source, externalProperties, externalProperties);
		}
	}
	
	@Override
	protected Pair<Properties, File> getExternalProperties(Resource resource, PropertiesPersister propertiesPersister, File rootPathToExternalProperties) {
		Pair<Properties, File> externalPropertiesPair = super.getExternalProperties(resource, propertiesPersister, rootPathToExternalProperties);
		// A null pair from the parent is returned as is; renaming replaces only the Properties
		// half and keeps the File half.
		if (externalPropertiesPair != null && appendPostfixMap != null && appendPostfixMap.containsKey(resource))
			return Pair.valueOf(changePropertiesNames(appendPostfixMap.get(resource), externalPropertiesPair.first), externalPropertiesPair.second);
		
		return externalPropertiesPair;
	}

	private Properties changePropertiesNames(String postfix, Properties defaultProperties) {
		Properties changedProperties = new Properties();
		// stringPropertyNames yields only keys whose key and value are both strings, so other
		// entries are left out of the copy.
		for (String name : defaultProperties.stringPropertyNames()) {
			changedProperties.put(name + postfix, defaultProperties.get(name));
		}
		return changedProperties;
	}
}
