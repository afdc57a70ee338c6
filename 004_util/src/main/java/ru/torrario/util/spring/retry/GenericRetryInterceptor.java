/*
 * Wraps selected method calls in a RetryTemplate, so a failing call is re-invoked according to the
 * template's policy. With no annotation type set, every call passing through the interceptor is
 * retried. Otherwise only calls whose method carries that annotation are retried, and other calls
 * proceed once, unchanged.
 */
package ru.torrario.util.spring.retry;

import java.lang.annotation.Annotation;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;

public class GenericRetryInterceptor implements MethodInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(GenericRetryInterceptor.class);

    /**
     * Must be set before the first interceptable call, since invoke uses it without a null check.
     */
    private RetryTemplate template;
    private Class<? extends Annotation> interceptableAnnotation;

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        if (isInterceptable(invocation)) {
            return template.execute(new RetryCallback<Object, Throwable>() {
                // Invocations that are not ProxyMethodInvocation cannot be cloned, so each attempt
                // proceeds on the same invocation object.
                public Object doWithRetry(RetryContext retryContext) throws Throwable {
                    // Every attempt proceeds on a fresh copy of the invocation, so the interceptors
                    // after this one run again.
                    return (invocation instanceof ProxyMethodInvocation ? ((ProxyMethodInvocation) invocation).invocableClone() : invocation).proceed();
                }
            });
        } else {
            return invocation.proceed();
        }
    }

    private boolean isInterceptable(MethodInvocation invocation) {
        if (interceptableAnnotation == null) {
            return true;
        } else {
            // The annotation is looked up on the method the invocation reports. When that is an
            // interface method, an annotation placed only on the implementing class's method is
            // not seen.
            return invocation.getMethod().getAnnotation(interceptableAnnotation) != null;
        }
    }

    /*
     * Setters / Getters
     */

    public void setTemplate(RetryTemplate template) {
        this.template = template;
    }

    public void setInterceptableAnnotation(Class<? extends Annotation> interceptableAnnotation) {
        this.interceptableAnnotation = interceptableAnnotation;
    }

    public RetryTemplate getTemplate() {
        return template;
    }

    public Class<? extends Annotation> getInterceptableAnnotation() {
        return interceptableAnnotation;
    }
}
