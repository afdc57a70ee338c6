/*
 * Passes when the permit flag equals whether assertions are enabled for this class.
 */
package ru.torrario.util.spring.validation.validator;

import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public class AssertionValidator extends ValidatorTemplate {

    private static final boolean ASSERT_ON;
    static {
        boolean assertsEnabled = false;
        // The assignment inside assert runs only when assertions are enabled, so the flag captures
        // that setting.
        assert assertsEnabled = true;
        ASSERT_ON = assertsEnabled;
    }

    private boolean permit = true;

    public AssertionValidator(BeanFactoryValidatorHandler handler) {
        super(handler);
    }

    @Override
    protected boolean doValidate() {
        // Negated XOR is equality: with permit true and assertions off, this gives false, a
        // failure.
        return !(permit ^ ASSERT_ON);
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }
}
