/*
 * Computes an MD5 digest over a sequence of character sequences and renders it as a lowercase hex
 * string or as a non-negative BigInteger. Each element is fed to a per-call clone of one shared
 * digest, prefixed with its 1-based position. The varargs and Iterable overloads all end in
 * getHash.
 */
package ru.torrario.util.core;

import com.google.common.base.Charsets;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class MD5 {

    public static final Charset UTF8 = Charsets.UTF_8;

    private static final String MD5 = "MD5";
    /**
     * This is a shared prototype that is never updated directly; getDigest hands out clones of it.
     */
    private static final MessageDigest DIGEST;

    static {
        try {
            DIGEST = MessageDigest.getInstance(MD5);
        } catch(NoSuchAlgorithmException e) {
            // If MD5 is unavailable, class initialisation fails with this unchecked exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    protected MD5(){
       
    }
    
    public static <T extends CharSequence> byte[] getHash(Iterable<T> iterable) {
        MessageDigest md = getDigest();

        int count = 0;
        for(T t : iterable) {
            count++;
            // ["ab", null] feeds "1ab" then "2". Thanks to the position prefix, ["a","bc"] and
            // ["ab","c"] hash different byte streams ("1a2bc" versus "1ab2c").
            md.update(t != null ? (count + t.toString()).getBytes(Charsets.UTF_8) : String.valueOf(count).getBytes(Charsets.UTF_8));
        }

        return md.digest();
    }

    @SafeVarargs
    public static <T extends CharSequence> byte[] getHash(T... str) {
        return getHash(Arrays.asList(str));
    }


    // ------------------------ MD5 -> HexString (32 chars) ---------------

    public static String asHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for(byte aHash : hash) {
            // Bytes below 0x10 get a leading zero, so 0x0A gives "0a" and a 16-byte digest always
            // gives 32 characters.
            if((0xff & aHash) < 0x10) {
                hexString.append("0").append(Integer.toHexString(0xFF & aHash));
            } else {
                hexString.append(Integer.toHexString(0xFF & aHash));
            }
        }

        return hexString.toString();
    }


    public static BigInteger asBigInt(byte[] hash) {
        // Signum 1 treats the bytes as unsigned, so the result is never negative.
        return new BigInteger(1, hash);
    }
    
    @SafeVarargs
    public static <T extends CharSequence> String asHex(T... str) {
        return asHex(getHash(str));
    }

    @SafeVarargs
    public static <T extends CharSequence> BigInteger asBigInt(T... str) {
        return asBigInt(getHash(str));
    }

    public static <T extends CharSequence> String asHex(Iterable<T> iterable) {
        return asHex(getHash(iterable));
    }

    public static <T extends CharSequence> BigInteger asBigInt(Iterable<T> iterable) {
        return asBigInt(getHash(iterable));
    }

    public static MessageDigest getDigest() {
        try {
            // Cloning gives each call its own state, because a MessageDigest accumulates input
            // between update and digest.
            return (MessageDigest) DIGEST.clone();
        } catch(CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
