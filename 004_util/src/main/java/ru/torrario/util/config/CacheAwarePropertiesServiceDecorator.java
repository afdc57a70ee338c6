package ru.torrario.util.config;

import java.util.Collections;
import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

import ru.torrario.util.config.listener.PropertiesChangeEvent;
import ru.torrario.util.core.Pair;

/**
 * Декоратор {@link ConfigurationPropertiesService сервиса конфигурационных свойств}, добавляющий к
 * исходному сервису кеширование, а также события модификации свойств ({@link PropertiesChangeEvent})
 */
@CacheConfig(cacheNames = {
	CacheAwarePropertiesServiceDecorator.CACHE_VALUES,
	CacheAwarePropertiesServiceDecorator.CACHE_NAMES,
	CacheAwarePropertiesServiceDecorator.CACHE_SOURCE,
	CacheAwarePropertiesServiceDecorator.CACHE_ALL
})
public class CacheAwarePropertiesServiceDecorator implements ConfigurationPropertiesService, ApplicationEventPublisherAware {

	// Each read method caches into its own cache, so every write has to evict each cache whose
	// content it can change.
	public static final String CACHE_VALUES = "configurationProperties.value",
	                           CACHE_NAMES  = "configurationProperties.name",
	                           CACHE_SOURCE = "configurationProperties.source",
	                           CACHE_ALL    = "configurationProperties.all";
	
	// Объект сервис свойств, к которому требуется добавить кэширование
	private final ConfigurationPropertiesService targetService;
	// Объект для публикации в приложении события модификации свойств
	private ApplicationEventPublisher eventPublisher;
	
	public CacheAwarePropertiesServiceDecorator(ConfigurationPropertiesService targetService) {
		this.targetService = targetService;
	}
	
	// Spring calls this before use. Every modifying method publishes through this publisher.
	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.eventPublisher = applicationEventPublisher;
	}

	/**
	 * {@inheritDoc}
	 * Кэширует результат метода в {@value #CACHE_VALUES}
	 */
	@Override
	@Cacheable(cacheNames=CACHE_VALUES, unless="#result == null")
	public ConfigurationProperty get(String propertyName) {
		return targetService.get(propertyName);
	}

	/**
	 * {@inheritDoc}
	 * Кэширует результат метода в {@value #CACHE_NAMES}
	 */
	@Override
	@Cacheable(cacheNames=CACHE_NAMES)
	public List<String> getPropertiesNames() {
		// Only add, remove and refresh clear this cache, because change never alters the set of
		// names.
		return targetService.getPropertiesNames();
	}

	/**
	 * {@inheritDoc}
	 * Кэширует результат метода в {@value #CACHE_ALL}
	 */
	@Override
	@Cacheable(cacheNames=CACHE_ALL)
	public List<ConfigurationProperty> getAll() {
		return targetService.getAll();
	}

	/**
	 * {@inheritDoc}
	 * Кэширует результат метода в {@value #CACHE_SOURCE}
	 */
	@Override
	@Cacheable(cacheNames=CACHE_SOURCE)
	public List<ConfigurationProperty> getBySource(String source) {
		// One entry per source argument. Add clears only the entry for the added property's
		// source.
		return targetService.getBySource(source);
	}

	/** 
	 * {@inheritDoc}
	 * Сбрасывает кеш {@value #CACHE_VALUES}, {@value #CACHE_SOURCE} и {@value #CACHE_ALL}
	 * <BR/><BR/>
	 * Если результатом является НЕ NULL значение по свойству, публикует событие {@link PropertiesChangeEvent}
	 */
	@Override
	@Caching(evict = {
		@CacheEvict(cacheNames=CACHE_VALUES, key="#newProperty.name", condition="#result != null"),
		@CacheEvict(cacheNames={CACHE_SOURCE, CACHE_ALL}, condition="#result != null", allEntries=true)
	})
	public Pair<ConfigurationProperty, ConfigurationProperty> change(ConfigurationProperty newProperty) {
		// Eviction runs after the call and only for a non-null result. If the target throws,
		// nothing is evicted and no event is published.
		Pair<ConfigurationProperty, ConfigurationProperty> result = targetService.change(newProperty);
		// Пробрасываем событие об изменении свойства
		if (result != null) eventPublisher.publishEvent(new PropertiesChangeEvent(null, Collections.singletonList(result), null));
		return result;
	}

	/** 
	 * {@inheritDoc}
	 * <BR/>
	 * Сбрасывает кеш {@value #CACHE_VALUES}, {@value #CACHE_SOURCE} и {@value #CACHE_ALL}
	 * <BR/><BR/>
	 * Если результат не пуст, публикует событие {@link PropertiesChangeEvent}
	 */
	@Override
	@CacheEvict(cacheNames={CACHE_VALUES, CACHE_SOURCE, CACHE_ALL}, condition="!#result.isEmpty()", allEntries=true)
	public List<Pair<ConfigurationProperty, ConfigurationProperty>> change(List<ConfigurationProperty> newValues) {
		// All value entries are flushed, because the changed names are spread over many keys.
		List<Pair<ConfigurationProperty, ConfigurationProperty>> result = targetService.change(newValues);
		// Пробрасываем событие об изменении свойства
		if (!result.isEmpty()) eventPublisher.publishEvent(new PropertiesChangeEvent(null, result, null));
		return result;
	}

	/** 
	 * {@inheritDoc}
	 * <BR/>
	 * Сбрасывает кеш {@value #CACHE_VALUES}, {@value #CACHE_NAMES}, {@value #CACHE_ALL}
	 * и запись {@value #CACHE_SOURCE} по источнику свойства
	 * <BR/><BR/>
	 * Публикует событие {@link PropertiesChangeEvent}
	 */
	@Override
	@Caching(evict = {
		@CacheEvict(cacheNames={CACHE_VALUES, CACHE_NAMES, CACHE_ALL}, allEntries=true),
		@CacheEvict(cacheNames=CACHE_SOURCE, key="#property.source")
	})
	public ConfigurationProperty add(ConfigurationProperty property) {
		// The event is published on every successful add. Other sources' lists stay cached.
		ConfigurationProperty result = targetService.add(property);
		// Пробрасываем событие об изменении свойств
		eventPublisher.publishEvent(new PropertiesChangeEvent(Collections.singletonList(result), null, null));
		return result;
	}

	/** 
	 * {@inheritDoc}
	 * <BR/>
	 * Сбрасывает весь кеш свойств
	 * <BR/><BR/>
	 * Публикует событие {@link PropertiesChangeEvent}
	 */
	@Override
	@CacheEvict(cacheNames={CACHE_VALUES, CACHE_NAMES, CACHE_SOURCE, CACHE_ALL}, allEntries=true)
	public ConfigurationProperty remove(String propertyName) {
		// Only the name is passed in, so the source entry cannot be addressed and every cache is
		// cleared.
		ConfigurationProperty result = targetService.remove(propertyName);
		// Пробрасываем событие об изменении свойств
		eventPublisher.publishEvent(new PropertiesChangeEvent(null, null, Collections.singletonList(result)));
		return result;
	}

	/** 
	 * {@inheritDoc}
	 * <BR/>
	 * Сбрасывает весь кеш свойств
	 * <BR/><BR/>
	 * Публикует событие {@link PropertiesChangeEvent}
	 */
	@Override
	@CacheEvict(cacheNames={CACHE_VALUES, CACHE_NAMES, CACHE_SOURCE, CACHE_ALL}, allEntries=true)
	public void refresh() {
		targetService.refresh();
		eventPublisher.publishEvent(new PropertiesChangeEvent());
	}
	
}
