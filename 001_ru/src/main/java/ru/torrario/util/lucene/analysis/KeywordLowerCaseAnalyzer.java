/*
 * Builds an analysis chain that turns each field value into a single lowercased token, and drops
 * that token when the value is empty.
 */
package ru.torrario.util.lucene.analysis;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;

public class KeywordLowerCaseAnalyzer extends Analyzer {

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer source = new KeywordTokenizer();
        // A minimum length of 1 discards the zero-length token that empty input would produce.
        TokenStream result = new LengthFilter(source, 1, Integer.MAX_VALUE);
        result = new LowerCaseFilter(result);
        return new TokenStreamComponents(source, result);
    }
}
