/*
 * Mutable bean filled through its setters, with all three properties null until set. It groups the
 * interface, implementation bean name and export name needed to publish one remote service.
 */
package ru.torrario.util.spring.remoting.rmi;

/**
 * Описание экспортируемого сервиса: интерфейс, имя бина реализации и имя, под которым он экспортируется
 */
public class RemoteServiceDescriptor {

    private Class<?> serviceInterface;
    private String service;
    private String serviceName;

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
