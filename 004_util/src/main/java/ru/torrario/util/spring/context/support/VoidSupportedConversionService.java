package ru.torrario.util.spring.context.support;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.GenericConversionService;

/**
 * Сервис конвертации, в котором отсутствующий тип источника рассматривается как {@link Void}.
 */
public class VoidSupportedConversionService extends GenericConversionService {

	/**
	 * A null source type becomes Void, so converters registered with Void as source handle values
	 * that carry no type.
	 */
	@Override
	public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
		// Отсутствующий тип источника заменяется на Void
		return super.convert(source, (sourceType == null ? TypeDescriptor.valueOf(Void.class) : sourceType), targetType);
	}

	// Конвертер по умолчанию (для совместимых типов) не используется
	@Override
	protected GenericConverter getDefaultConverter(TypeDescriptor sourceType, TypeDescriptor targetType) {
		// Returning null removes the no-op fallback, so canConvert is false for any pair without a
		// registered converter, even when the types are assignable.
		return null;
	}
}
