/*
 * Extends Spring's bean-name auto-proxying so that each proxied bean also gets a shared list of
 * extra interceptors, added after its own bean-specific ones. Any NoOpMethodInterceptor in that
 * shared list is dropped before the advisors are built.
 */
package ru.torrario.util.spring.aop.framework.autoproxy;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.aop.Advisor;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;

public class ExtendableBeanNameAutoProxyCreator extends BeanNameAutoProxyCreator {
	private static final long serialVersionUID = 0L;

	private List<Object> additionalInterceptors;

	@Override
	protected Advisor[] buildAdvisors(String beanName, Object[] specificInterceptors) {
		// A null array is passed on unchanged, so only a non-null array gets the extras added.
		return super.buildAdvisors(beanName, (specificInterceptors != null) ? appendAdditional(specificInterceptors) : null);
	}

	private Object[] appendAdditional(Object[] specificInterceptors) {
		// With no list set, or an empty one, the same array is returned. Otherwise a new array
		// holds the specific interceptors first and then the extras in list order.
		if (additionalInterceptors == null || additionalInterceptors.isEmpty()) return specificInterceptors;
		// NoOp-интерцепторы из дополнительного списка не добавляются
		return Stream.concat(Stream.of(specificInterceptors), additionalInterceptors.stream().filter(it-> !(it instanceof NoOpMethodInterceptor))).toArray(Object[]::new);
	}

	public void setAdditionalInterceptors(List<Object> additionalInterceptors) {
		this.additionalInterceptors = additionalInterceptors;
	}

    public List<Object> getAdditionalInterceptors() {
        return additionalInterceptors;
    }
}
