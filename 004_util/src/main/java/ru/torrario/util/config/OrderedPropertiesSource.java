package ru.torrario.util.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;

/**
 * Базовый класс обработчика BeanFactoryPostProcessor, выполняющий синхронизацию настроек из файлов
 */
public class OrderedPropertiesSource implements BeanFactoryPostProcessor, Ordered {

	// Приоритет, с которым срабатывает обработчик события
	private int order = 0;
	// Имя бина синхронизатора свойств
	private final String synchronizerBeanName;
	// Имя файла или паттерн файлов
	private final Resource[] locations;
	
	/**
	 * Создает обработчик события с указанием местоположения файлов настроечных свойств
	 * 
	 * @param locations Имя файла или паттерн файлов
	 * @param synchronizerBeanName Имя бина синхронизатора свойств
	 */
	public OrderedPropertiesSource(Resource[] locations, String synchronizerBeanName) {
		super();
		this.locations = locations;
		this.synchronizerBeanName = synchronizerBeanName;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
	/**
	 * Among Ordered post-processors, a lower value runs earlier and its sources are synchronized
	 * first.
	 */
	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	    // Fetching the bean here instantiates the synchronizer and its dependencies during
	    // post-processing, before ordinary beans are created.
	    PropertiesSynchronizer synchronizer = beanFactory.getBean(synchronizerBeanName, PropertiesSynchronizer.class);
	    synchronizer.synchronizeProperties(locations);
	}

}
