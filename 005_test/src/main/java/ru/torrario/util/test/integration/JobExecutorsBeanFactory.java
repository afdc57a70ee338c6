/*
 * Looks up a JobExecutor for a job descriptor class among the beans of the Spring context it
 * receives through ApplicationContextAware. It therefore has to be a context bean, with the
 * context set, before getJobExecutorFor is called.
 */
package ru.torrario.util.test.integration;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Находит среди бинов контекста {@link JobExecutor}, поддерживающий заданный тип задания
 */
public class JobExecutorsBeanFactory implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @SuppressWarnings("unchecked")
    public <J extends JobDescriptor> JobExecutor<J, TestSession> getJobExecutorFor(Class<? extends J> jobDescriptorClass) {
        // Returns the first bean, in the iteration order of getBeansOfType's map, whose supports()
        // accepts the class; any later matches are ignored.
        for (JobExecutor<J, TestSession> executor : applicationContext.getBeansOfType(JobExecutor.class).values()) {
            if (executor.supports(jobDescriptorClass)) return executor;
        }
        // When no executor matches, the method throws with the descriptor class name instead of
        // returning null.
        throw new IllegalArgumentException(String.format("No job executor supports '%s'", jobDescriptorClass.getName()));
    }
}
