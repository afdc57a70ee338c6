package ru.torrario.util.config;

import org.springframework.core.io.Resource;

/**
 * Интерфейс для работы с синхронизацией свойств исходных и сохраненных
 */
public interface PropertiesSynchronizer {

	/**
	 * Синхронизирует исходные конфигурационные файлы с сохраненными свойствами
	 * @param resources Массив файлов настроек
	 */
	void synchronizeProperties(Resource[] resources);
	
}
