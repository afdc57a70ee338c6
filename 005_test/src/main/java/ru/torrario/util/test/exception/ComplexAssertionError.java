/*
 * Collects several throwables into one AssertionError so a check can report all failures at once.
 * Errors added directly or through constructors are flattened: nested ComplexAssertionErrors
 * contribute their causes rather than themselves. The message, the printed stack traces and
 * getCause are all derived from the collected list, with a fixed text when the list is empty.
 */
package ru.torrario.util.test.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrario.util.spring.Assert;

public class ComplexAssertionError extends AssertionError {

    static final String NO_ERROR_MESSAGE = "No real errors";

    private static final long serialVersionUID = 0L;

    private final String message;
    /**
     * Initialized before the constructor body runs, which the constructors rely on when they call
     * addError.
     */
    private final List<Throwable> causes = new ArrayList<Throwable>();

    public ComplexAssertionError() {
        this(null, Collections.<Throwable>emptyList());
    }

    public ComplexAssertionError(String message) {
        this(message, Collections.<Throwable>emptyList());
    }

    public ComplexAssertionError(List<? extends Throwable> errors) {
        this(null, errors);
    }

    public ComplexAssertionError(String message, List<? extends Throwable> errors) {
        this.message = message;
        for (Throwable error : errors) {
            addError(error);
        }
    }

    public void addError(Throwable error) {
        // Checks that this instance is not added to itself, which would iterate its own causes
        // list while appending to it.
        Assert.isTrue(error != this);
        // Nested composites are unpacked recursively, so adding an error that holds A and B to one
        // that holds C yields C, A, B in that order.
        if (error instanceof ComplexAssertionError) {
            for (Throwable throwable : ((ComplexAssertionError) error).getCauses()) {
                addError(throwable);
            }
        } else {
            causes.add(error);
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (causes.isEmpty()) {
            s.println(NO_ERROR_MESSAGE);
        } else {
            // Each cause is prefixed with its position, for example [2/3] for the second of three,
            // and causes are separated by a blank line.
            int current = 1;
            int total = causes.size();

            s.println(getMessage());
            for (Throwable exception : causes) {
                s.print("[" + (current++) + "/" + total + "] ");
                exception.printStackTrace(s);
                s.println();
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (causes.isEmpty()) {
            s.println(NO_ERROR_MESSAGE);
        } else {
            int current = 1;
            int total = causes.size();

            s.println(getMessage());
            for (Throwable exception : causes) {
                s.print("[" + (current++) + "/" + total + "] ");
                exception.printStackTrace(s);
                s.println();
            }
        }
    }

    @Override
    public String getMessage() {
        if (message != null) {
            return message;
        } else {
            if (causes.isEmpty()) {
                return NO_ERROR_MESSAGE;
            } else {
                // With no explicit message and three causes this yields "Got 3 errors. First
                // message is: " followed by the first cause's message.
                return "Got " + causes.size() + " errors. "
                     + "First message is: " + causes.get(0).getMessage();
            }
        }
    }

    @Deprecated @Override
    public Throwable getCause() {
        // Exposes only the first cause; getCauses returns all of them.
        return causes.isEmpty() ? null : causes.get(0);
    }

    /**
     * Returns the live list, so changes made through it alter this error's message and printed
     * output.
     */
    public List<Throwable> getCauses() {
        return causes;
    }
}
