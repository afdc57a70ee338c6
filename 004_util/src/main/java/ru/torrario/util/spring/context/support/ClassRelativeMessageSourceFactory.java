package ru.torrario.util.spring.context.support;

import org.springframework.context.MessageSource;

import ru.torrario.util.core.Holder;

/**
 * {@linkplain ClassRelativeMessageSourceFactory} - фабрика для создания {@link MessageSource} источников текстовых сообщений.
 * <p>По умолчанию поиск выполняется в подпакете {@value ClassRelativeMessageSource#DEFAULT_RESOURCES_FOLDER};
 * допускается указание {@link #setSubpackageName(java.lang.String)} параметра <i>пакета-студии</i>
 * и {@link #setDeep(boolean)} параметра полной иерархии поиска.</p>
 *
 * @see ClassRelativeMessageSource
 */

public class ClassRelativeMessageSourceFactory extends Holder<Class<?>, MessageSource> {

	/**
	 * The default gives <package>.resources.<SimpleName>, with resources.custom checked first.
	 */
	private String subpackageName = ClassRelativeMessageSource.DEFAULT_RESOURCES_FOLDER;
	/**
	 * false by default, so only the key class and its interfaces are searched.
	 */
	private boolean deep;

	/** Закешированное значение параметра {@linkplain ClassRelativeMessageSource#setUseCodeAsDefaultMessage(boolean)} */
	private boolean useCodeAsDefaultMessage;

	public ClassRelativeMessageSourceFactory() {}

	/**
	 * {@link ClassRelativeMessageSource} использует подпакет вида <code>package.resources.Class</code>
	 * для поиска наборов ресурсов.
	 * @param subpackageName пакет поиска
	 */
	public void setSubpackageName(String subpackageName) {this.subpackageName = subpackageName;}

	/**
	 * Признак поиска по всей иерархии наследования (до {@link Object}).
	 * @param deep <code>true</code> - полная иерархия наследования
	 * @see #deep
	 */
	public void setDeep(boolean deep) {this.deep = deep;}

	public void setUseCodeAsDefaultMessage(boolean useCodeAsDefaultMessage) {
		this.useCodeAsDefaultMessage = useCodeAsDefaultMessage;
	}

	/**
	 * Создание {@linkplain ClassRelativeMessageSource#ClassRelativeMessageSource(String, Class, boolean) экземпляра}
	 * источника сообщений для заданного класса.
	 * @param key исходный класс
	 * @return экземпляр погружения вглубь классов
	 */
	@Override
	protected MessageSource createValue(Class<?> key) {
		// Settings are read when a source is created, so changing them later affects only sources
		// created afterwards.
		ClassRelativeMessageSource messageSource = new ClassRelativeMessageSource(subpackageName, key, deep);
		messageSource.setUseCodeAsDefaultMessage(useCodeAsDefaultMessage);
		return messageSource;
	}
}
