/*
 * Extends Spring's placeholder configurer so that, besides the usual bean-definition placeholders,
 * strings can be resolved on demand through resolveStringValue using a second, separately
 * delimited placeholder syntax. afterPropertiesSet builds an inner configurer that carries the
 * runtime prefix and suffix. Each resolve call then hands that inner configurer the outer
 * configurer's freshly merged properties.
 */
package ru.torrario.util.spring.beans.factory;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

/**
 * Имеется возможность задать два типа плейсхолдеров, BeanFactory-времени и runtime
 */
public class RuntimePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements StringValueResolver, InitializingBean{
	
	public static final String DEFAULT_RUNTIME_PLACEHOLDER_PREFIX = "$runtime{";
    public static final String DEFAULT_RUNTIME_PLACEHOLDER_SUFFIX = "}";
	
	/**
	 * The prefix and suffix setters take effect only if they are called before afterPropertiesSet,
	 * which copies both values into the resolver.
	 */
	private String runtimePlaceholderPrefix = DEFAULT_RUNTIME_PLACEHOLDER_PREFIX;

    private String runtimePlaceholderSuffix = DEFAULT_RUNTIME_PLACEHOLDER_SUFFIX;
	
	/**
	 * Null until afterPropertiesSet runs, so resolveStringValue must not be called before that.
	 */
	private RuntimePlaceholderResolvingStringValueResolver resolver;
	
	public void setRuntimePlaceholderPrefix(String runtimePlaceholderPrefix) {
		this.runtimePlaceholderPrefix = runtimePlaceholderPrefix;
	}
	public void setRuntimePlaceholderSuffix(String runtimePlaceholderSuffix) {
		this.runtimePlaceholderSuffix = runtimePlaceholderSuffix;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {		
	    resolver = new RuntimePlaceholderResolvingStringValueResolver(); 
        resolver.setPlaceholderPrefix(runtimePlaceholderPrefix);
        resolver.setPlaceholderSuffix(runtimePlaceholderSuffix);
	}
	
	@Override
	public String resolveStringValue(String strVal) {
		try {
			// mergeProperties reloads the configured properties on every call. For example,
			// "$runtime{db.url}" with db.url=jdbc:x yields "jdbc:x".
			return resolver.resolveStringValue(strVal, mergeProperties());
		} catch (IOException e) {
			throw new BeanInitializationException("Could not load properties", e);
		}
	}
	
	/**
	 * Разрешает runtime-плейсхолдеры по свойствам внешнего конфигуратора
	 */
	private class RuntimePlaceholderResolvingStringValueResolver extends PropertyPlaceholderConfigurer {
		public String resolveStringValue(String strVal, Properties props) throws BeanDefinitionStoreException {
			// Uses the inner instance's own value separator and ignore-unresolvable flag, not the
			// values set on the outer configurer.
			PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix, valueSeparator, ignoreUnresolvablePlaceholders);
			return helper.replacePlaceholders(strVal, props);
		}
	}
}
