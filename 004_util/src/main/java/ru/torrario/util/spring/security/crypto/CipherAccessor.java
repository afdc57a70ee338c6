package ru.torrario.util.spring.security.crypto;

import javax.crypto.Cipher;

/**
 * Implementations hand out a Cipher set to the requested operation mode.
 */
public interface CipherAccessor {

    /**
     * @param operationMode Mode code
     * @return Cipher instance
     */
    Cipher changeMode(int operationMode);
}
