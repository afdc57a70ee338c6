/*
 * Round-trips a Properties object through EncryptedPropertiesPersister, which wraps Spring's
 * DefaultPropertiesPersister and an AES CipherAccessor, in both the plain properties format and
 * XML. The test checks that the stored bytes do not contain the value in clear, that loading gives
 * back equal properties, and that a failure while closing the output stream reaches the caller.
 */
package ru.torrario.util.spring.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.DefaultPropertiesPersister;
import org.testng.annotations.Test;

import ru.torrario.util.spring.security.crypto.CipherAccessor;

public class EncryptedPropertiesPersisterTest {

    @Test
    public void storesEncryptedAndLoadsBack() throws Exception {
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        // Each call builds a fresh AES/CBC cipher for the mode it is given, so encryption and
        // decryption use the same key and IV.
        CipherAccessor aes = mode -> {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(mode, key, iv);
                return cipher;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        };
        EncryptedPropertiesPersister persister = new EncryptedPropertiesPersister(new DefaultPropertiesPersister(), aes);
        Properties properties = new Properties();
        properties.setProperty("db.password", "secret");

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        persister.store(properties, plain, "encrypted");
        // ISO-8859-1 maps every byte to exactly one char, so any ciphertext decodes and the search
        // for the clear value runs over the raw bytes.
        assertFalse(new String(plain.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));
        Properties loaded = new Properties();
        persister.load(loaded, new ByteArrayInputStream(plain.toByteArray()));
        assertEquals(loaded, properties);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The XML path has to round-trip the same way as the plain format, with its encoding given
        // explicitly.
        persister.storeToXml(properties, xml, "encrypted", "UTF-8");
        Properties fromXml = new Properties();
        persister.loadFromXml(fromXml, new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(fromXml, properties);

        // close() always throws, so the only failure this stream can raise comes from closing it
        // after the data is written.
        OutputStream full = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("disk full");
            }
        };
        // The close failure is not swallowed: store reports it as an IOException.
        expectThrows(IOException.class, () -> persister.store(properties, full, "encrypted"));
    }
}
