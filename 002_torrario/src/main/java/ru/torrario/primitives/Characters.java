/*
 * Shared string and character constants plus text helpers: splitters and joiners, a lower/upper
 * case Converter, proper-casing of words, and translation of a simple wildcard syntax (% for any
 * run, _ for one character) into java.util.regex syntax. The CH_ constants are taken from the
 * matching string constants, so both forms stay in step.
 */
package ru.torrario.primitives;

import com.google.common.base.Converter;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Characters {

    public static final String EMPTY = "";

    public static final String WHITESPACE = " ";
    public static final String QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String DOT = ".";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String COMMA = ",";
    public static final String COMMA_SPACE = ", ";
    public static final String DASH = "-";
    public static final String PLUS = "+";
    public static final String UNDERLINE = "_";
    public static final String EQUAL = "=";
    public static final String QUESTION = "?";
    public static final String AMPERSAND = "&";
    public static final String AT = "@";
    public static final String LATTICE = "#";
    public static final String DOLLAR = "$";
    public static final String SLASH = "/";
    public static final String PIPE = "|";
    public static final String BOMB = "¤";

    public static final Character CH_SPACE = WHITESPACE.charAt(0);
    public static final Character CH_QUOTE = QUOTE.charAt(0);
    public static final Character CH_DOUBLE_QUOTE = DOUBLE_QUOTE.charAt(0);
    public static final Character CH_DOT = DOT.charAt(0);
    public static final Character CH_COMMA = COMMA.charAt(0);
    public static final Character CH_DASH = DASH.charAt(0);
    public static final Character CH_PLUS = PLUS.charAt(0);
    public static final Character CH_UNDERLINE = UNDERLINE.charAt(0);
    public static final Character CH_BOMB = BOMB.charAt(0);
    public static final Character CH_N = 'N';
    public static final Character CH_BRACKET_OPEN = '(';
    public static final Character CH_BRACKET_CLOSE = ')';

    /**
     * Matches a whole word, case-insensitively: a run of Latin or Cyrillic letters, apostrophes
     * and digits. The lookarounds require that no such character sits directly before or after the
     * run.
     */
    private static final Pattern PATTERN_WORD = Pattern.compile("(?<![a-zа-яёґєії'0-9])[a-zа-яёґєії'0-9]+(?![a-zа-яёґєії'0-9])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Characters that toPatternSyntax prefixes with a backslash, so they match literally instead
     * of acting as regex syntax.
     */
    private static final Set<Character> PATTERN_RESERVED_CHARACTERS = ImmutableSet.<Character>builder()
            .add('(').add(')').add('[').add(']').add('{').add('}')
            .add('.').add('?').add('^').add('$')
            .add('+').add('*').add('|')
            .add('"').add('\\')
            .build();

    public static final String PATTERN_MATCH_ANY = "%";
    private static final Character PATTERN_MATCH_ANY_CH = PATTERN_MATCH_ANY.charAt(0);

    /**
     * The single-character wildcard shares the underscore with UNDERLINE, so toPatternSyntax
     * always turns an underscore into a wildcard.
     */
    public static final String PATTERN_MATCH_SINGLE = UNDERLINE;
    private static final Character PATTERN_MATCH_SINGLE_CH = PATTERN_MATCH_SINGLE.charAt(0);

    /**
     * Both splitters cut on their separator, trim each piece and drop empty pieces, so runs of
     * spaces give no empty tokens.
     */
    public static final Splitter SPLITTER_WHITESPACE = Splitter.on(WHITESPACE).omitEmptyStrings().trimResults();
    public static final Splitter SPLITTER_BOMB = Splitter.on(BOMB).omitEmptyStrings().trimResults();

    /**
     * Null parts are skipped instead of being joined as the text null.
     */
    public static final Joiner JOINER_WHITESPACE = Joiner.on(WHITESPACE).skipNulls();
    public static final Joiner JOINER_COMMA_SPACE = Joiner.on(COMMA_SPACE).skipNulls();
    public static final Joiner JOINER_DASH = Joiner.on(DASH).skipNulls();
    public static final Joiner JOINER_UNDERLINE = Joiner.on(UNDERLINE).skipNulls();
    public static final Joiner JOINER_BOMB = Joiner.on(BOMB).skipNulls();

    /**
     * The forward conversion lowercases and reverse() uppercases, each returning null or empty
     * input unchanged through the helpers below.
     */
    public static final Converter<String, String> CASE_FUNCTION = new Converter<String, String>() {
        @Override
        protected String doForward(String s) {
            return Characters.toLowerCase(s);
        }

        @Override
        protected String doBackward(String s) {
            return Characters.toUpperCase(s);
        }
    };

    protected Characters() {
    }

    public static String toProperCase(String value) {
        if (Strings.isNullOrEmpty(value)) return value;
        // The whole value is lowercased first, so only word starts end up uppercase. The matcher
        // scans a snapshot string, which stays valid because setCharAt swaps one char for one char
        // and never shifts indexes. Example: HELLO o'BRIEN-smith becomes hello o'brien-smith, and
        // the three words found give Hello O'brien-Smith.
        StringBuilder builder = new StringBuilder(value.toLowerCase());
        Matcher matcher = PATTERN_WORD.matcher(builder.toString());
        while (matcher.find()) {
            int start = matcher.start();
            char ch = Character.toUpperCase(builder.charAt(start));
            builder.setCharAt(start, ch);
        }
        return builder.toString();
    }

    public static String toLowerCase(String value) {
        return Strings.isNullOrEmpty(value) ? value : value.toLowerCase();
    }

    public static String toUpperCase(String value) {
        return Strings.isNullOrEmpty(value) ? value : value.toUpperCase();
    }

    /**
     * Преобразует пользовательский паттерн в формат {@link Pattern#compile(String) Pattern}
     */
    public static String toPatternSyntax(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return value;
        }

        int length = value.length();
        StringBuilder result = new StringBuilder(length);
        // Reserved characters are escaped first, then % becomes .* and _ becomes a single dot, and
        // all other characters are copied. Example: a%b_c.txt becomes a.*b.c\.txt. The result
        // carries no anchors, so whether the whole string must match depends on how the caller
        // applies it.
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (PATTERN_RESERVED_CHARACTERS.contains(ch)) {
                result.append("\\").append(ch);
            } else if (PATTERN_MATCH_ANY_CH.equals(ch)) {
                result.append(".*");
            } else if (PATTERN_MATCH_SINGLE_CH.equals(ch)) {
                result.append(".");
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }
}
