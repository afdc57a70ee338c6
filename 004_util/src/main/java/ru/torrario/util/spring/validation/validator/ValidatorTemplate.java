/*
 * Base for validators: validate runs the subclass's doValidate and routes true to handler success
 * and false to handler failure. The handler alone therefore decides whether a failed check throws,
 * logs or is ignored.
 */
package ru.torrario.util.spring.validation.validator;

import ru.torrario.util.spring.validation.BeanFactoryValidator;
import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public abstract class ValidatorTemplate implements BeanFactoryValidator {

    private final BeanFactoryValidatorHandler handler;

    public ValidatorTemplate(BeanFactoryValidatorHandler handler) {
        this.handler = handler;
    }

    protected abstract boolean doValidate();

    @Override
    public void validate() {
        if (doValidate()) {
            handler.success();
        } else {
            handler.failure();
        }
    }
}
