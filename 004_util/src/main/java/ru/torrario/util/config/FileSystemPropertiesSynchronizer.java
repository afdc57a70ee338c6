package ru.torrario.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

/**
 * Синхронизатор свойств файловой системы с системой хранения
 */
public class FileSystemPropertiesSynchronizer implements PropertiesSynchronizer, BeanFactoryAware {

	// Имя бина сервиса свойств
	private final String propertiesServiceBeanName;
	// Загрузчик настроек по-умолчанию
	private final PropertiesPersister propertiesPersister;
	// Объект сервиса spring
	private BeanFactory beanFactory;
	// Имя источника файла/набора файлов настроек
	private String source;
	
	/**
	 * Создает синхронизатор св-в файловой системы с системой хранения.
	 * <BR/>
	 * При синхронизации, предполагается что имена св-в всех источников несут <B>уникальную</B> семантику
	 *   
	 * @param propertiesServiceBeanName Имя бина {@link ConfigurationPropertiesService сервиса свойств определенного типа}
	 */
	public FileSystemPropertiesSynchronizer(String propertiesServiceBeanName) {
		this.propertiesServiceBeanName = propertiesServiceBeanName;
		this.propertiesPersister = new DefaultPropertiesPersister();
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Throwable.class)	
	public void synchronizeProperties(Resource[] resources) {
		// Resolved by name on each call, so the proxied bean (cache, events) is the one used.
		ConfigurationPropertiesService propertiesService = beanFactory.getBean(propertiesServiceBeanName, ConfigurationPropertiesService.class);
		synchronizeProperties(propertiesService, resources, propertiesPersister);
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	/**
	 * Синхронизирует свойства с файлов
	 * <P>
	 * При синхронизации, предполагается что имена св-в всех источников несут <B>уникальную</B> семантику
	 * 
	 * @param  propertiesService Прокидываемый сервис свойств
	 * @param  resources Файлы конфигурационных свойств
	 * @param  persister Персистер параметров
	 */	
	private void synchronizeProperties(ConfigurationPropertiesService propertiesService, Resource[] resources, PropertiesPersister persister) {
		// Several resources need an explicit source name. A single resource uses its file name as
		// the source.
		Assert.isTrue(resources.length==1 || source != null, "While more than one properties source synchronizing source name must not be NULL");
		Properties defaultProperties = new Properties();
		
		for (Resource resource : resources) {
			Properties tempDefaultProperties = getDefaultProperties(resource, persister);
			// Missing resources are skipped. For duplicate keys, later resources override earlier
			// ones.
			if (tempDefaultProperties != null) defaultProperties.putAll(tempDefaultProperties);
		}
		synchronizeProperties(propertiesService, source == null ? resources[0].getFilename() : source, defaultProperties);
	}
	
	/**
	 * Синхронизирует свойства с файла
	 * <P>
	 * При синхронизации, предполагается что имена св-в всех источников несут <B>уникальную</B> семантику
	 * 
	 * @param  propertiesService Прокидываемый сервис свойств
	 * @param  propertiesSource Источник свойств
	 * @param  defaultProperties Имена параметров файла
	 */
	private void synchronizeProperties(ConfigurationPropertiesService propertiesService, String propertiesSource, Properties defaultProperties) {
		// Фильтруем свойства БД по которым необходимо произвести удаление
		for (ConfigurationProperty property : propertiesService.getBySource(propertiesSource)) {
			// Stored properties of this source that no file defines anymore are removed.
			if (defaultProperties != null && defaultProperties.get(property.getName()) != null) continue;
			propertiesService.remove(property.getName());
		}
		
		// Сохраняем новые значения
		if (defaultProperties != null) {
			for (String name : defaultProperties.stringPropertyNames()) {
				// Only unknown names are added. Existing stored values win over file values, and a
				// name stored under another source is not added again.
				if (propertiesService.get(name) == null) propertiesService.add(new ConfigurationProperty(name, defaultProperties.getProperty(name), propertiesSource));
			}
		}		
	}
	
	/**
	 * Возвращает св-ва по-умолчанию из файла, имеющего заданное имя
	 * 
	 * @param  resource Класс ресурс 
	 * @param  persister Класс персист параметров файла 
	 * @return Объект mapping-отображение определенных значений прочитанных из файла
	 *         или {@code null}, если ресурс не существует
	 * @throws RuntimeException При возникновении исключения при загрузке св-в из файла
	 */
	private Properties getDefaultProperties(Resource resource, PropertiesPersister persister) {
		try {
			// A nonexistent resource yields null rather than an error.
			if (!resource.exists()) return null;
			Properties result = new Properties();
			try (InputStream inputStream = resource.getInputStream()) {
				persister.load(result, inputStream);
			}
			return result;		
		} catch (IOException ex) {
			throw new RuntimeException(String.format("Failed load configuration properties from source '%s': %s", resource.getFilename(), ex.getMessage()), ex);
		}
	}

	public void setSource(String source) {
		this.source = source;
	}

}
