/*
 * Wraps another PropertiesPersister so that properties are decrypted while loading and encrypted
 * while storing. Each stream method puts a CipherInputStream or CipherOutputStream over the
 * caller's stream, using the cipher the accessor returns for the needed mode, and hands that
 * wrapper to the delegate. All stream work runs while holding the accessor's monitor. So the mode
 * switch and the whole read or write through that cipher are not interleaved with another call
 * through this class on the same accessor. The Reader and Writer variants always throw
 * IOException.
 */
package ru.torrario.util.spring.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.springframework.util.PropertiesPersister;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.spring.security.crypto.CipherAccessor;

public class EncryptedPropertiesPersister implements PropertiesPersister {

    private final PropertiesPersister delegate;
    private final CipherAccessor cipherAccessor;

    public EncryptedPropertiesPersister(PropertiesPersister delegate, CipherAccessor cipherAccessor) {
        this.delegate = delegate;
        this.cipherAccessor = cipherAccessor;
    }

    @Override
    public void load(Properties props, InputStream is) throws IOException {
        synchronized (cipherAccessor) {
            // Decryption happens as the delegate reads. Closing the wrapper also closes the
            // caller's stream, so that stream is closed whether load returns or fails.
            InputStream cipherStream = new CipherInputStream(is, cipherAccessor.changeMode(Cipher.DECRYPT_MODE));
            try {
                delegate.load(props, cipherStream);
            } finally {
                IOUtils.closeQuietly(cipherStream);
            }
        }
    }

    @Override
    public void load(Properties props, Reader reader) throws IOException {
        // Callers must use the InputStream overload.
        throw new IOException("load over reader not supported");
    }

    @Override
    public void store(Properties props, OutputStream os, String header) throws IOException {
        synchronized (cipherAccessor) {
            OutputStream cipherStream = new CipherOutputStream(os, cipherAccessor.changeMode(Cipher.ENCRYPT_MODE));
            try {
                delegate.store(props, cipherStream, header);
                cipherStream.close();
            } finally {
                // Closing a CipherOutputStream writes the final cipher block and closes the
                // caller's stream. Without the close the stored output would be incomplete, so
                // after a successful store a failed close is thrown.
                IOUtils.closeQuietly(cipherStream);
            }
        }
    }

    @Override
    public void store(Properties props, Writer writer, String header) throws IOException {
        throw new IOException("store over writer not supported");
    }

    @Override
    public void loadFromXml(Properties props, InputStream is) throws IOException {
        synchronized (cipherAccessor) {
            InputStream cipherStream = new CipherInputStream(is, cipherAccessor.changeMode(Cipher.DECRYPT_MODE));
            try {
                // The delegate parses XML from bytes that are already decrypted.
                delegate.loadFromXml(props, cipherStream);
            } finally {
                IOUtils.closeQuietly(cipherStream);
            }
        }
    }

    @Override
    public void storeToXml(Properties props, OutputStream os, String header) throws IOException {
        synchronized (cipherAccessor) {
            OutputStream cipherStream = new CipherOutputStream(os, cipherAccessor.changeMode(Cipher.ENCRYPT_MODE));
            try {
                delegate.storeToXml(props, cipherStream, header);
                // Same close order as in store: an explicit close writes the final block, and the
                // quiet close is only cleanup after a failure.
                cipherStream.close();
            } finally {
                IOUtils.closeQuietly(cipherStream);
            }
        }
    }

    @Override
    public void storeToXml(Properties props, OutputStream os, String header, String encoding) throws IOException {
        synchronized (cipherAccessor) {
            OutputStream cipherStream = new CipherOutputStream(os, cipherAccessor.changeMode(Cipher.ENCRYPT_MODE));
            try {
                delegate.storeToXml(props, cipherStream, header, encoding);
                // Also closes explicitly so the final block is written; the encoding is passed to
                // the delegate unchanged.
                cipherStream.close();
            } finally {
                IOUtils.closeQuietly(cipherStream);
            }
        }
    }

}
