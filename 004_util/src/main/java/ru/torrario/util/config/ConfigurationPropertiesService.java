package ru.torrario.util.config;

import java.util.List;

import ru.torrario.util.config.exception.NoSuchPropertyException;
import ru.torrario.util.config.exception.PropertyDuplicateException;
import ru.torrario.util.config.exception.PropertyModifyException;
import ru.torrario.util.core.Pair;

/**
 * Сервис для работы с {@link ConfigurationProperty конфигурационными свойствами}
 */
public interface ConfigurationPropertiesService {

	/**
	 * Возвращает объект текущего свойства
	 * @param propertyName Имя свойства
	 * @return Значение свойства или {@code null} если свойство отсутствует
	 */
	ConfigurationProperty get(String propertyName);
	
	/**
	 * Возвращает имена всех доступных свойств
	 * @return список имен свойств
	 */
	List<String> getPropertiesNames();
	
	/**
	 * Возвращает свойства по заданному источнику
	 * @param source Имя источника свойств
	 * @return Список найденных свойств
	 */	
	List<ConfigurationProperty> getBySource(String source);
	
	/**
	 * Возвращает все доступные свойства
	 * @return Список свойств
	 */	
	List<ConfigurationProperty> getAll();
	
	/**
	 * Изменяет значение свойства
	 * @param  newProperty Модифицируемое свойство
	 * @return Объект пары старого и нового значения свойства
	 * 	                    или {@code null} если свойство не было найдено
	 * @throws {@link NoSuchPropertyException} Если текущее свойство не существует
	 * @throws {@link PropertyModifyException} Если по каким-либо причинам свойство не было изменено
	 */
	Pair<ConfigurationProperty, ConfigurationProperty> change(ConfigurationProperty newProperty) throws NoSuchPropertyException, PropertyModifyException;
	
	/**
	 * Изменяет значения свойств
	 * @param  newValues Список модифицируемых свойств
	 * @return Список пар, первый элемент которых - объект старого значения свойства,
	 * 	                   второй элемент - объект нового
	 * @throws {@link NoSuchPropertyException} Если хотя бы одно из свойств отсутствует
	 * @throws {@link PropertyModifyException} Если по каким-либо причинам хотя бы одно из свойств не было изменено
	 */
	List<Pair<ConfigurationProperty, ConfigurationProperty>> change(List<ConfigurationProperty> newValues) throws NoSuchPropertyException, PropertyModifyException;
	
	/**
	 * Добавляет новое свойство
	 * @param  property Добавляемое свойство
	 * @return Объект добавленного свойства
	 * @throws {@link PropertyDuplicateException} Если свойство с именем, переданным property, уже существует
	 */
	ConfigurationProperty add(ConfigurationProperty property) throws PropertyDuplicateException;
	
	/**
	 * Удаляет свойство по его имени
	 * @param  propertyName Имя удаляемого свойства
	 * @return Объект удаленного свойства
	 * @throws {@link NoSuchPropertyException} Если свойство propertyName не существует
	 */
	ConfigurationProperty remove(String propertyName) throws NoSuchPropertyException;
	
	/**
	 * Производит обновление свойств
	 */
	void refresh();
	
}
