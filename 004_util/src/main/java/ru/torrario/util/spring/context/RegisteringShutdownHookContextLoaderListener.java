/*
 * Spring bean that, once handed its context, registers a JVM shutdown hook when the context is
 * configurable, and logs the ID of each context it is told has closed. Together these make a JVM
 * exit close the context and leave a log line.
 */
package ru.torrario.util.spring.context;

import java.util.logging.Logger;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

public class RegisteringShutdownHookContextLoaderListener implements ApplicationContextAware, ApplicationListener<ContextClosedEvent> {
	
	private final Logger LOG = Logger.getLogger(getClass().getName());

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// A plain ApplicationContext offers no registerShutdownHook, so other context types are
		// skipped without notice.
		if (ConfigurableApplicationContext.class.isAssignableFrom(applicationContext.getClass())) {
			((ConfigurableApplicationContext) applicationContext).registerShutdownHook();
		}
	}
	
	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		LOG.info(String.format("Context with ID %s successfully closed.", event.getApplicationContext().getId()));
	}
}
