/*
 * Offers a string-keyed get/put/remove view over a ConfigurationPropertiesService, tagging new
 * properties with the source name given at construction. Each operation first looks the key up,
 * then adds, changes or removes it, and wraps any runtime failure in a private exception whose
 * message names the key.
 */
package ru.torrario.util.config;

import org.apache.commons.lang.StringUtils;

public class SimplePropertiesAdapter {

	private final ConfigurationPropertiesService propertiesService;
	private final String sourceName;
	
	public String get(String key) {
		try {
			ConfigurationProperty property = propertiesService.get(key);
			// Blank or whitespace-only values read as null, and others come back trimmed, so "
			// 8080 " yields "8080".
			return property == null || StringUtils.isBlank(property.getValue()) ? null : property.getValue().trim();
		} catch (RuntimeException ex) {
			throw new PropertiesServiceException(String.format("Can't get parameter '%s': %s", key, ex.getMessage()), ex);
		}
	}
	
	public String put(String key, String value) {
		try {
			ConfigurationProperty oldProperty = propertiesService.get(key);
			// A missing key is added and null returned; an existing one keeps its stored name and
			// source, and its previous untrimmed value is returned.
			if (oldProperty == null) {
				propertiesService.add(new ConfigurationProperty(key, value, sourceName));
				return null;
			} else {
				propertiesService.change(new ConfigurationProperty(oldProperty.getName(), value, oldProperty.getSource()));
				return oldProperty.getValue();
			}
		} catch (RuntimeException ex) {
			throw new PropertiesServiceException(String.format("Can't save parameter '%s': %s", key, ex.getMessage()), ex);
		}
	}
	
	public boolean remove(String key) {
		try {
			ConfigurationProperty property = propertiesService.get(key);
			// An absent key returns false without calling remove on the service.
			if (property == null) return false;
			propertiesService.remove(property.getName());
			return true;
		} catch (RuntimeException ex) {
			throw new PropertiesServiceException(String.format("Can't reset parameter '%s': %s", key, ex.getMessage()), ex);
		}
	}
	
	public SimplePropertiesAdapter(ConfigurationPropertiesService propertiesService, String sourceName) {
		this.propertiesService = propertiesService;
		this.sourceName = sourceName;
	}
	
	private static class PropertiesServiceException extends RuntimeException {
		
		private static final long serialVersionUID = 0L;
		
		PropertiesServiceException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}
	
}
