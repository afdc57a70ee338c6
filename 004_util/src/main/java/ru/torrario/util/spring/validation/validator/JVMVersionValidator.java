/*
 * Passes when the trimmed running Java version starts with any configured prefix; for example,
 * prefix "1.8" matches version "1.8.0". An empty collection matches nothing, so the check fails.
 */
package ru.torrario.util.spring.validation.validator;

import java.util.Collection;

import org.apache.commons.lang.SystemUtils;

import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public class JVMVersionValidator extends ValidatorTemplate {

    private final Collection<String> supportedVersions;

    public JVMVersionValidator(BeanFactoryValidatorHandler handler, Collection<String> supportedVersions) {
        super(handler);
        this.supportedVersions = supportedVersions;
    }

    @Override
    protected boolean doValidate() {
        return supportedVersions.stream().anyMatch(SystemUtils.JAVA_VERSION_TRIMMED::startsWith);
    }
}
