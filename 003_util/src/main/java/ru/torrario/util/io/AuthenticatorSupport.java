/*
 * Registers one process-wide Authenticator as the JDK default when the class is first initialized,
 * such as on the first addAuthentication call; the instance field is set before the static block
 * runs, so setDefault gets a non-null object. Each credential request looks up the string form of
 * the requesting URL in a holder filled by addAuthentication; a request with no URL gets null.
 */
package ru.torrario.util.io;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import ru.torrario.util.core.Holder;

public final class AuthenticatorSupport extends Authenticator {

    private static AuthenticatorSupport instance = new AuthenticatorSupport();

    private Holder<String, PasswordAuthentication> authenticationHolder = new Holder<String, PasswordAuthentication>() {
        @Override
        protected PasswordAuthentication createValue(String key) {
            return null;
        }
    };

    private AuthenticatorSupport() {
    }

    static {
        Authenticator.setDefault(instance);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return getRequestingURL() != null ? authenticationHolder.getValue(getRequestingURL().toString()) : null;
    }

    public static void addAuthentication(String url, String login, String password) {
        // A null password is stored as an empty char array.
        instance.authenticationHolder.putValue(url, new PasswordAuthentication(login, password != null ? password.toCharArray() : new char[0]));
    }

    public static void removeAuthentication(String url) {
        instance.authenticationHolder.removeValue(url);
    }
}
