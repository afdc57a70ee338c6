package ru.torrario.util.spring.aop.framework.autoproxy;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Интерцептор, который просто передаёт вызов дальше, ничего не меняя.
 */
public class NoOpMethodInterceptor implements MethodInterceptor {

    /**
     * Passes the call on unchanged. ExtendableBeanNameAutoProxyCreator drops instances of this
     * class from its additional list.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return invocation.proceed();
    }
}
