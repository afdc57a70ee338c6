/*
 * Specializes exporter registration for Spring's RmiServiceExporter by also setting its
 * serviceName, so the RMI registry binding matches the registered bean name.
 */
package ru.torrario.util.spring.remoting.rmi;

import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.remoting.rmi.RmiServiceExporter;

import ru.torrario.util.core.Pair;

public class RmiRemoteExporterBeanRegister extends RemoteExporterBeanRegister<RmiServiceExporter> {

    public RmiRemoteExporterBeanRegister(Class<RmiServiceExporter> remoteExporterClass, String remoteExporterBeanName, String serviceNamePrefix) {
        super(remoteExporterClass, remoteExporterBeanName, serviceNamePrefix);
    }

    @Override
    protected Pair<String, BeanDefinition> createRemoteExporterBeanDefinition(RemoteServiceDescriptor remoteServiceDescriptor) {
        Pair<String, BeanDefinition> remoteExporterBeanDefinition = super.createRemoteExporterBeanDefinition(remoteServiceDescriptor);
        // The serviceName is the full bean name including the prefix, e.g. "rmi.Orders", so remote
        // clients look the service up under that exact name.
        remoteExporterBeanDefinition.second.getPropertyValues().addPropertyValue(new PropertyValue("serviceName", new TypedStringValue(remoteExporterBeanDefinition.first)));
        return remoteExporterBeanDefinition;
    }
}
