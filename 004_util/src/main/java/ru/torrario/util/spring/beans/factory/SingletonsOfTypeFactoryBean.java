package ru.torrario.util.spring.beans.factory;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.OrderComparator;

/**
 * FactoryBean, собирающий синглтоны указанного типа.
 * Бины сортируются с помощью {@link OrderComparator}
 * @param <T> тип собираемых бинов
 */
public class SingletonsOfTypeFactoryBean<T> extends AbstractListableFactoryBean<List<T>> {

	private final Class<T> beansType;
	
	public SingletonsOfTypeFactoryBean( Class<T> beansType ) {
		super( List.class );
		this.beansType = beansType;
	}

	/**
	 * Prototypes are excluded, but getBean creates any matching singleton not yet created. Ordered
	 * beans come first by ascending order, and the rest follow in name order.
	 */
	@Override
	protected List<T> createInstance() throws Exception {
		String [] beanNames = getListableBeanFactory().getBeanNamesForType( beansType, false, false );
		
		return Stream.of( beanNames )
			.map( name -> getBeanFactory().getBean( name, beansType ) )
			// сортировка
			.sorted( OrderComparator.INSTANCE )
			// сборка
			.collect( Collectors.toList() );
	}
}
