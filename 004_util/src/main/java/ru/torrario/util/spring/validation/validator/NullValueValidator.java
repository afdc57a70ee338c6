/*
 * Passes when a non-null target object has been set. Without a setter call, the target stays null
 * and the check fails.
 */
package ru.torrario.util.spring.validation.validator;

import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public class NullValueValidator<T> extends ValidatorTemplate {

    private T targetObject;

    public NullValueValidator(BeanFactoryValidatorHandler handler) {
        super(handler);
    }

    public void setTargetObject(T targetObject) {
        this.targetObject = targetObject;
    }

    @Override
    protected boolean doValidate() {
        return targetObject != null;
    }
}
