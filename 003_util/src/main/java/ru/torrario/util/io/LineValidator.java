/*
 * Single-method test of whether a given text line counts as valid.
 */
package ru.torrario.util.io;

public interface LineValidator {

    boolean isValidLine(String line);
}
