/*
 * Turns each RemoteServiceDescriptor bean into its own remote exporter bean definition, derived
 * from one template exporter definition. As a bean factory post-processor it runs before ordinary
 * beans are created. It checks the template's class, gathers descriptors from this factory and its
 * ancestors, and registers one child definition per descriptor. createRemoteExporterBeanDefinition
 * is the hook that subclasses extend to add exporter-specific properties.
 */
package ru.torrario.util.spring.remoting.rmi;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.CannotLoadBeanClassException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ChildBeanDefinition;
import org.springframework.core.Ordered;
import org.springframework.remoting.support.RemoteExporter;

import ru.torrario.util.core.Pair;

public class RemoteExporterBeanRegister<T extends RemoteExporter> implements BeanFactoryPostProcessor, Ordered {

    private final String serviceNamePrefix;
    private final Class<T> remoteExporterClass;
    /**
     * Name of the template definition; every generated definition is its child and inherits its
     * class and properties.
     */
    private final String remoteExporterBeanName;

    public RemoteExporterBeanRegister(Class<T> remoteExporterClass, String remoteExporterBeanName) {
        this(remoteExporterClass, remoteExporterBeanName, "");
    }

    public RemoteExporterBeanRegister(Class<T> remoteExporterClass, String remoteExporterBeanName, String serviceNamePrefix) {
        this.remoteExporterClass = remoteExporterClass;
        this.remoteExporterBeanName = remoteExporterBeanName;
        // A null prefix is stored as empty, so the concatenated bean names never begin with the
        // text "null".
        this.serviceNamePrefix = serviceNamePrefix != null ? serviceNamePrefix : "";
    }

    @Override
    public int getOrder() {
        // Lowest precedence runs this after other ordered post-processors, so it sees the
        // definitions as they leave them.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Factories that cannot register definitions are left untouched, without error.
        if (beanFactory instanceof BeanDefinitionRegistry) {
            BeanDefinition remoteExporterRootBeanDefinition = beanFactory.getBeanDefinition(remoteExporterBeanName);
            Class remoteExporterRootClass = retrieveBeanDefinitionClass(beanFactory, remoteExporterRootBeanDefinition);
            // The match is exact: a template whose class is a subclass of the configured exporter
            // class is rejected. So is a template with no resolvable class at all, which is
            // reported as void.
            if (!remoteExporterClass.equals(remoteExporterRootClass)) {
                throw new BeanNotOfRequiredTypeException(remoteExporterBeanName, remoteExporterClass, remoteExporterRootClass);
            } else {
                // Descriptors from ancestor factories come first and get exporters in this factory
                // too.
                for (RemoteServiceDescriptor remoteServiceDescriptor : retrieveRemoteServiceDescriptor(beanFactory)) {
                    Pair<String, BeanDefinition> remoteExporterBeanDefinition = createRemoteExporterBeanDefinition(remoteServiceDescriptor);
                    // A name clash aborts with an exception instead of overwriting; definitions
                    // already registered for earlier descriptors stay in place.
                    if (!beanFactory.containsBean(remoteExporterBeanDefinition.first)) {
                        ((BeanDefinitionRegistry) beanFactory).registerBeanDefinition(remoteExporterBeanDefinition.first, remoteExporterBeanDefinition.second);
                    } else {
                        throw new BeanDefinitionStoreException(String.format("Cannot register bean definition '%s'. There is already bound.", remoteExporterBeanDefinition.first));
                    }
                }
            }
        }
    }

    /**
     * Collects descriptors recursively, ancestors first: a parent holding A and this factory
     * holding B give [A, B]. Only singleton descriptors are found, and the type lookup avoids
     * eager initialization, but getBean then creates each found descriptor during post-processing.
     */
    private Collection<RemoteServiceDescriptor> retrieveRemoteServiceDescriptor(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        Collection<RemoteServiceDescriptor> remoteServiceDescriptors = new ArrayList<RemoteServiceDescriptor>();
        BeanFactory parentBeanFactory = beanFactory.getParentBeanFactory();
        if (parentBeanFactory != null && parentBeanFactory instanceof ConfigurableListableBeanFactory) {
            remoteServiceDescriptors.addAll(retrieveRemoteServiceDescriptor((ConfigurableListableBeanFactory) parentBeanFactory));
        }
        for (String remoteServiceDescriptorBeanName : beanFactory.getBeanNamesForType(RemoteServiceDescriptor.class, false, false)) {
            remoteServiceDescriptors.add(beanFactory.getBean(remoteServiceDescriptorBeanName, RemoteServiceDescriptor.class));
        }
        return remoteServiceDescriptors;
    }

    /**
     * Follows parent names while a definition has no class name, so a child of a template
     * declaring the exporter class resolves to that class. A class name that cannot be loaded
     * becomes CannotLoadBeanClassException.
     */
    private Class<?> retrieveBeanDefinitionClass(ConfigurableListableBeanFactory beanFactory, BeanDefinition beanDefinition) throws BeansException {
        String className = beanDefinition.getBeanClassName();
        if (className != null) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                throw new CannotLoadBeanClassException(beanFactory.getClass().getName(), beanDefinition.toString(), className, ex);
            }
        } else {
            // With neither a class name nor a parent, void.class is returned, which never equals
            // an exporter class.
            return beanDefinition.getParentName() != null ? retrieveBeanDefinitionClass(beanFactory, beanFactory.getBeanDefinition(beanDefinition.getParentName())) : void.class;
        }
    }

    /**
     * Builds the name and definition for one descriptor; prefix "rmi." and service name "Orders"
     * give the name "rmi.Orders".
     */
    protected Pair<String, BeanDefinition> createRemoteExporterBeanDefinition(RemoteServiceDescriptor remoteServiceDescriptor) {
        // The child overrides only the two properties below and is forced to an eagerly created
        // singleton, so each service is exported at context startup.
        AbstractBeanDefinition remoteExporterBeanDefinition = new ChildBeanDefinition(remoteExporterBeanName);
        remoteExporterBeanDefinition.setScope(AbstractBeanDefinition.SCOPE_SINGLETON);
        remoteExporterBeanDefinition.setLazyInit(false);

        // Set bean properties
        MutablePropertyValues mutablePropertyValues = new MutablePropertyValues();
        // Passed as a class name string; Spring converts it back to a Class when configuring the
        // exporter.
        mutablePropertyValues.addPropertyValue(new PropertyValue("serviceInterface", new TypedStringValue(remoteServiceDescriptor.getServiceInterface().getName())));
        // Resolved by bean name when the exporter is created, not while definitions are being
        // registered.
        mutablePropertyValues.addPropertyValue(new PropertyValue("service", new RuntimeBeanReference(remoteServiceDescriptor.getService())));
        remoteExporterBeanDefinition.setPropertyValues(mutablePropertyValues);

        // Create bean definition for exporter
        return new Pair<String, BeanDefinition>(serviceNamePrefix + remoteServiceDescriptor.getServiceName(), remoteExporterBeanDefinition);
    }
}
