/*
 * Exercises assorted core helpers: hashing, byte-size formatting, part joining, version ordering,
 * exception unwrapping and rethrowing, tolerant equality, a running counter, wildcard-to-regex
 * conversion and OS detection. The test methods share no state and each builds its own inputs.
 * Expected values are literal outputs, so any change to a helper's output format fails the
 * matching assertion directly.
 */
package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.testng.annotations.Test;

import ru.torrario.primitives.Characters;

public class HelpersTest {

    @Test
    public void hashesSizesAndJoins() {
        // A one-element list must hash exactly like the bare string, and the hex digest has 32
        // characters, which is 128 bits at 4 bits per hex digit.
        assertEquals(MD5.asHex("abc"), MD5.asHex(Arrays.asList("abc")));
        assertEquals(MD5.asHex("abc").length(), 32);
        // "ab"+"c" and "a"+"bc" concatenate to the same text, so different digests show that the
        // varargs form keeps the element boundaries.
        assertFalse(MD5.asHex("ab", "c").equals(MD5.asHex("a", "bc")));

        // 1023 is below 1024, so it stays in bytes; 1536 / 1024 = 1.5 gives a one-decimal KB
        // value; 5·1024³ divides evenly and prints as whole GB without a fraction.
        assertEquals(ByteSizeUtil.format(1023), "1023 B");
        assertEquals(ByteSizeUtil.format(1536), "1.5 KB");
        assertEquals(ByteSizeUtil.format(5L * 1024 * 1024 * 1024), "5 GB");

        PartsJoiner joiner = new PartsJoiner(", ");
        // With no parts added, toString(default) returns the given default.
        assertEquals(joiner.toString("none"), "none");
        // Empty and null parts are dropped, and an empty prefix emits only the value ("2") without
        // the "=" separator.
        joiner.add("a").add("").add(null).addWithPrefix("k", "=", 1).addWithPrefix("", "=", 2).addAll(Arrays.asList("b", "c"));
        assertEquals(joiner.toString(), "a, k=1, 2, b, c");
    }

    @Test
    public void versionsCompareByPositions() {
        // "1.0.0" ranks above "1.0", so an extra position counts even when it is zero.
        assertEquals(new NumericProjectVersion("1.0.0").compareTo(new NumericProjectVersion("1.0")), 1);
        assertEquals(new NumericProjectVersion("2.1.0").compareTo(new NumericProjectVersion("2.10.0-SNAPSHOT")), -1);
        assertEquals(new NumericProjectVersion("1.4.2").compareTo(new NumericProjectVersion("1.4.2-SNAPSHOT")), 0);
        // A bare number without dots fails the format check, and "12-hh" is rejected at
        // construction.
        assertFalse(NumericProjectVersion.matchesVersionFormat("10"));
        expectThrows(IllegalArgumentException.class, () -> new NumericProjectVersion("12-hh"));
    }

    @Test
    public void exceptionsAndEquality() {
        IOException root = new IOException("root");
        // Walks the cause chain to its innermost throwable and returns that same instance.
        assertSame(ExceptionUtil.retrieveRootCause(new RuntimeException(new IllegalStateException(root))), root);
        assertNull(ExceptionUtil.retrieveRootCause(null));
        // The requested type is built through its message constructor and thrown.
        IllegalStateException thrown = expectThrows(IllegalStateException.class, () -> ExceptionUtil.throwException("boom", IllegalStateException.class));
        assertEquals(thrown.getMessage(), "boom");
        // no (String) constructor: an IllegalArgumentException with the same message instead
        IllegalArgumentException fallback = expectThrows(IllegalArgumentException.class, () -> ExceptionUtil.throwException("boom", NoMessageException.class));
        assertEquals(fallback.getMessage(), "boom");
        assertTrue(ExceptionUtil.throwableToString(root, false).startsWith("root"));

        // BigDecimal.equals would reject 1.0 vs 1.00 because their scales differ, so this helper
        // compares the values numerically.
        assertTrue(EqualsUtil.equals(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertTrue(EqualsUtil.equals(new Date(5), new Date(5)));
        assertTrue(EqualsUtil.equals(null, null));
        assertFalse(EqualsUtil.equals("a", null));
        assertTrue(EqualsUtil.lowerCaseEquals("AbC", "aBc"));
    }

    /**
     * Has only the implicit no-arg constructor, which forces the fallback path tested above.
     */
    public static class NoMessageException extends RuntimeException {
    }

    @Test
    public void countersPatternsAndEnvironment() {
        LoggingCounter counter = new LoggingCounter(getClass(), 10, "Loaded", "rows", true);
        // add returns the running current count: 7, then 7 + 5 = 12.
        assertEquals(counter.add(7), 7);
        assertEquals(counter.add(5L, "table"), 12L);
        // Adding zero is expected to return -1 instead of the unchanged count.
        assertEquals(counter.add(0), -1);
        // Resetting clears only the current count; the total keeps all 12.
        counter.resetCurrent();
        assertEquals(counter.getCurrent(), 0L);
        assertEquals(counter.getTotal(), 12L);

        // "_" becomes "." (one character) and "%" becomes ".*" (any run); regex metacharacters
        // such as ".", "$" and "^" are escaped so they match literally.
        assertEquals(Characters.toPatternSyntax("a_b%"), "a.b.*");
        assertEquals(Characters.toPatternSyntax("1.5"), "1\\.5");
        assertTrue("abXYZ".matches(Characters.toPatternSyntax("ab%")));
        assertTrue("$5^2".matches(Characters.toPatternSyntax("$5^2")));

        assertNotNull(Enviroment.getOS());
        // On Linux the result must be LINUX; on other systems both sides are the same call and the
        // check holds trivially.
        assertEquals(Enviroment.getOS(), System.getProperty("os.name").startsWith("Linux") ? Enviroment.OS.LINUX : Enviroment.getOS());
        // isNix is asserted unconditionally, so this passes only on a Unix-like host.
        assertTrue(Enviroment.getOS().isNix());
    }
}
