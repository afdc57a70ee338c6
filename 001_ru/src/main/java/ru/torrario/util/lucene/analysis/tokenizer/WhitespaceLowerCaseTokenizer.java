/*
 * Splits text into tokens at whitespace and at every character in the given delimiter set,
 * lowercasing each character as the token is built.
 */
package ru.torrario.util.lucene.analysis.tokenizer;

import java.util.Set;

import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * Делит текст по пробельным символам и заданным разделителям, приводя лексемы к нижнему регистру
 */
public class WhitespaceLowerCaseTokenizer extends CharTokenizer {

    private final Set<Character> delimiters;

    public WhitespaceLowerCaseTokenizer(Set<Character> delimiters) {
        this.delimiters = delimiters;
    }

    @Override
    protected boolean isTokenChar(int c) {
        // A code point above the char range can never be a delimiter. The bound check stops the
        // cast to char from truncating such a code point into a false match.
        return !Character.isWhitespace(c) && !(c <= Character.MAX_VALUE && delimiters.contains((char) c));
    }

    @Override
    protected int normalize(int c) {
        return Character.toLowerCase(c);
    }
}
