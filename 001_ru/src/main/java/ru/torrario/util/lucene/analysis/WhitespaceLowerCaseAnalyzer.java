/*
 * Hands each field a new tokenizer that receives the delimiter set given at construction, and the
 * no-argument form passes an empty set.
 */
package ru.torrario.util.lucene.analysis;

import java.util.Collections;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;

import ru.torrario.util.lucene.analysis.tokenizer.WhitespaceLowerCaseTokenizer;

public class WhitespaceLowerCaseAnalyzer extends Analyzer {

    private final Set<Character> delimiters;

    public WhitespaceLowerCaseAnalyzer() {
        this(Collections.<Character>emptySet());
    }

    public WhitespaceLowerCaseAnalyzer(Set<Character> delimiters) {
        // The set is stored by reference, so later changes the caller makes to it reach tokenizers
        // created afterwards.
        this.delimiters = delimiters;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        return new TokenStreamComponents(new WhitespaceLowerCaseTokenizer(delimiters));
    }
}
