package ru.torrario.util.spring.context.support;

import static org.apache.commons.lang.ClassUtils.PACKAGE_SEPARATOR;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.util.ClassUtils;

import ru.torrario.util.core.collection.ArrayUtil;

/**
 * <b>Расширение <code>ResourceBundleMessageSource</code>.</b>
 * Производит поиск наборов ресурсов в подпакете пакета рабочего класса, начиная с начального класса и до конечного
 * класса иерархии (включительно), а также во всех интерфейсах этих классов.
 */
public class ClassRelativeMessageSource extends ResourceBundleMessageSource {

	/**
	 * Example for com.a.Foo: bundles are looked up as com.a.resources.custom.Foo, then
	 * com.a.resources.Foo.
	 */
	public static final String DEFAULT_RESOURCES_FOLDER = "resources";
	public static final String CUSTOM_RESOURCES_SUBFOLDER = "custom";

	private static final ResourceBundle MISSING_BUNDLE = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[0][];
		}
	};

	/**
	 * Массив имен ресурсных наборов {@linkplain #doGetBundle(String, java.util.Locale) доступных}.
	 * Используется в {@link #keySet()}.
	 */
	private String[] bundleNames;

	/**
	 * Leaves bundleNames null, so keySet needs setBasenames to have been called first.
	 */
	public ClassRelativeMessageSource() {}

	/**
	 * Инициализация списка "правил" поиска, исходя из пакетного нейминга семейства классов из заданного диапазона
	 * <code>[startClass-stopClass]</code>. Для каждого класса подпакет <code>custom</code> просматривается
	 * перед основным подпакетом.
	 * @param subpackageName пакет-студия
	 * @param startClass начальный класс/интерфейс иерархии
	 * @param stopClass конечный класс иерархии
	 */
	public ClassRelativeMessageSource(String subpackageName, @NonNull Class<?> startClass, @NonNull Class<?> stopClass) {
		// custom comes first and basenames are searched in order, so a custom bundle overrides the
		// main one for the same key.
		bundleNames = ArrayUtil.toArray(String.class,
				getBaseNames(ImmutableList.of(customSubpackage(subpackageName), subpackageName), startClass, stopClass));
		// Through the override below, this also stores the same array in bundleNames.
		setBasenames(bundleNames);
	}

	public ClassRelativeMessageSource(Class<?> startClass, Class<?> stopClass) {
		this(DEFAULT_RESOURCES_FOLDER, startClass, stopClass);
	}

	/**
	 * Конструктор для использования в {@linkplain ClassRelativeMessageSourceFactory}
	 * @param subpackageName пакет-студия
	 * @param clazz начальный класс/интерфейс иерархии
	 * @param deep <code>true</code> - поиск по всей иерархии класса (до {@linkplain Object}), <code>false</code> - только по данному классу
	 * @see #ClassRelativeMessageSource(String, Class, Class)
	 * @see ClassRelativeMessageSourceFactory
	 */
	public ClassRelativeMessageSource(String subpackageName, Class<?> clazz, boolean deep) {
		this(subpackageName, clazz, deep ? Object.class : clazz);
	}

	public ClassRelativeMessageSource(Class<?> clazz, boolean deep) {
		this(DEFAULT_RESOURCES_FOLDER, clazz, deep);
	}

	@Override
	public void setBasenames(String... basenames) {
		super.setBasenames(basenames);
		// Kept so that keySet also covers names set from configuration.
		bundleNames = basenames;
	}

	/**
	 * Получение набора ресурсов по имени и локали.
	 * @param basename имя набора ресурсов
	 * @return {@link ResourceBundle} или пустой набор, если набор не найден.
	 */
	@Override
	protected ResourceBundle doGetBundle(String basename, Locale locale) {
		// A missing bundle yields an empty bundle instead of an exception, because most names
		// built for a hierarchy have no file. Not null: the parent class caches the result.
		try {
			return ResourceBundle.getBundle(basename, locale, getBundleClassLoader());
		} catch (MissingResourceException ex) {
			// Отсутствующий набор ресурсов пропускается
		}
		return MISSING_BUNDLE;
	}

	public Set<String> keySet() {
		Set<String> keySet = new HashSet<String>();
		for (String baseName : bundleNames) {
			// Keys are collected for the default locale only.
			ResourceBundle resourceBundle = getResourceBundle(baseName, Locale.getDefault());
			if (resourceBundle != null) {
				keySet.addAll(resourceBundle.keySet());
			}
		}
		return keySet;
	}

	/**
	 * Формирование списка имен наборов ресурсов для одного подпакета.
	 * @param subpackageName пакет-студия
	 * @param startClass начальный класс иерархии
	 * @param stopClass конечный класс иерархии (включительно)
	 * @return список имен наборов ресурсов
	 * @see #getBaseNames(List, Class, Class)
	 */
	public static List<String> getBaseNames(String subpackageName, Class<?> startClass, Class<?> stopClass) {
		return getBaseNames(Collections.singletonList(subpackageName), startClass, stopClass);
	}

	/**
	 * Формирование списка имен наборов ресурсов для иерархии классов от <code>startClass</code> до
	 * <code>stopClass</code> включительно.
	 * <p>Для каждого класса иерархии (по {@link Class#getSuperclass()}) сначала добавляются имена для самого класса,
	 * затем для всех его интерфейсов (включая родительские интерфейсы). Для каждого класса подпакеты перебираются
	 * в заданном порядке, например:
	 * <blockquote><pre>{@code
	 *  <package>.resources.custom.<SimpleName>
	 *  <package>.resources.<SimpleName>
	 * }</pre></blockquote>
	 * Повторяющиеся имена исключаются с сохранением порядка первого вхождения.</p>
	 * @param subpackageNames список пакетов-студий
	 * @param startClass начальный класс иерархии
	 * @param stopClass конечный класс иерархии
	 * @return список пакетных имен в рамках заданного указателя наследования
	 * @see ClassRelativeMessageSource
	 */
	public static List<String> getBaseNames(
			final List<String> subpackageNames,
			Class<?> startClass,
			final Class<?> stopClass
	) {
		// LinkedHashSet drops repeated names, such as an interface reached from several classes,
		// while keeping first-seen order.
		Set<String> bundleNames = new LinkedHashSet<String>();
		// The walk stops at the superclass of stopClass, so stopClass itself is included. For
		// Object or an interface the limit is null. stopClass must be startClass, one of its
		// superclasses, or Object.
		Class<?> limitClass = stopClass.getSuperclass();
		Class<?> parentClass = startClass;
		while (parentClass != limitClass) {
			bundleNames.addAll(getBaseNames(subpackageNames, parentClass));
			Class<?>[] interfaces = parentClass.getInterfaces();
			if (interfaces != null) {
				// Breadth-first, so direct interfaces come before the interfaces they extend.
				Queue<Class<?>> interfacesQueue = new ArrayDeque<Class<?>>();
				interfacesQueue.addAll(Arrays.asList(interfaces));
				while (!interfacesQueue.isEmpty()) {
					Class<?> interfaceClass = interfacesQueue.poll();
					bundleNames.addAll(getBaseNames(subpackageNames, interfaceClass));
					Class<?>[] subInterfaces = interfaceClass.getInterfaces();
					if (subInterfaces != null) {
						interfacesQueue.addAll(Arrays.asList(subInterfaces));
					}
				}
			}
			parentClass = parentClass.getSuperclass();
		}
		// Example: com.a.Foo implements com.a.Bar with subpackages [resources.custom, resources]
		// gives com.a.resources.custom.Foo, com.a.resources.Foo, com.a.resources.custom.Bar,
		// com.a.resources.Bar.
		return Collections.<String>unmodifiableList(new ArrayList<String>(bundleNames));
	}

	public static String getBaseName(String subpackageName, Class<?> clazz) {
		// Primitives have no package, so they are replaced by their wrapper, e.g. int by
		// java.lang.Integer.
		Class<?> resolvedClass = ClassUtils.resolvePrimitiveIfNecessary(clazz);
		// A blank subpackage gives the plain class name, e.g. com.a.Foo.
		return (StringUtils.isBlank(subpackageName) ?
				resolvedClass.getName() :
				resolvedClass.getPackage().getName() + PACKAGE_SEPARATOR + subpackageName + PACKAGE_SEPARATOR + resolvedClass.getSimpleName()
		);
	}

	public static String getBaseName(Class<?> clazz) {
		return getBaseName(DEFAULT_RESOURCES_FOLDER, clazz);
	}

	private static String customSubpackage(String subpackageName) {
		return subpackageName + PACKAGE_SEPARATOR + CUSTOM_RESOURCES_SUBFOLDER;
	}

	private static List<String> getBaseNames(List<String> subpackageNames, final Class<?> clazz) {
		// Lists.transform returns a lazy view. The caller copies it right away with addAll.
		return Lists.transform(subpackageNames, new Function<String, String>() {
			@Override
			public String apply(String subpackageName) {return getBaseName(subpackageName, clazz);}
		});
	}
}
