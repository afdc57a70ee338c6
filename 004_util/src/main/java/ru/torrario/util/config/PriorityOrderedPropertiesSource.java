/*
 * Implementing PriorityOrdered makes Spring run this post-processor before those that are only
 * Ordered; location handling and synchronization are inherited unchanged.
 */
package ru.torrario.util.config;

import org.springframework.core.PriorityOrdered;
import org.springframework.core.io.Resource;

/**
 * Обработчик BeanFactoryPostProcessor, имеющий наивысший приоритет использования
 */
public class PriorityOrderedPropertiesSource extends OrderedPropertiesSource implements PriorityOrdered {

	public PriorityOrderedPropertiesSource(Resource[] locations, String synchronizerBeanName) {
		super(locations, synchronizerBeanName);
	}

}
