package ru.torrario.util.core;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class StringUtil {

    private final static String DIGITS = "0123456789ABCDEF";

    private static final Pattern COMMA_SPLITTER = Pattern.compile("\\s*,\\s*");

    protected StringUtil() {
    }

    /**
     * Разбивает строку по регулярному выражению и обрезает пробелы у каждой части.
     * 
     * @param str
     *            - строка
     * @param regexp
     *            - регулярное выражение
     */
    public static String[] splitAndTrim(String str, String regexp) {
        String[] split = str.split(regexp);

        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
        }

        return split;
    }

    public static String[] split(String str, char c) {
        return split(str, c, 0);
    }

    public static String[] rsplit(String str, char c) {
        return rsplit(str, c, 0);
    }

    public static String[] split(String str, String delimeter) {
        return split(str, delimeter, 0);
    }

    public static String[] rsplit(String str, String delimeter) {
        return rsplit(str, delimeter, 0);
    }

    public static String[] split(String str, char c, int maxSplits) {
        List<String> splitted = split_list(str, c, maxSplits);
        String[] res = new String[splitted.size()];
        splitted.toArray(res);
        return res;
    }

    public static String[] rsplit(String str, char c, int maxSplits) {
        List<String> splitted = rsplit_list(str, c, maxSplits);
        String[] res = new String[splitted.size()];
        splitted.toArray(res);
        return res;
    }

    public static String[] split(String str, String delimeter, int maxSplits) {
        List<String> splitted = split_list(str, delimeter, maxSplits);
        String[] res = new String[splitted.size()];
        splitted.toArray(res);
        return res;
    }

    public static String[] rsplit(String str, String delimeter, int maxSplits) {
        List<String> splitted = rsplit_list(str, delimeter, maxSplits);
        String[] res = new String[splitted.size()];
        splitted.toArray(res);
        return res;
    }

    public static List<String> split_list(String str, char c) {
        return split_list(str, c, 0);
    }

    public static List<String> rsplit_list(String str, char c) {
        return rsplit_list(str, c, 0);
    }

    public static List<String> split_list(String str, String delimeter) {
        return split_list(str, delimeter, 0);
    }

    public static List<String> rsplit_list(String str, String delimeter) {
        return rsplit_list(str, delimeter, 0);
    }

    public static List<String> split_list(String str, char c, int maxSplits) {
        Preconditions.checkArgument(maxSplits >= 0, "maxSplits<0:" + maxSplits);
        List<String> res = new ArrayList<>(maxSplits == 0 ? str.length() : maxSplits);

        int prev = 0;
        int splits = 0;
        for(int pos = str.indexOf(c); pos >= 0; pos = str.indexOf(c, prev)) {
            res.add(str.substring(prev, pos));
            prev = pos + 1;
            splits++;
            if(maxSplits > 0 && splits >= maxSplits) {
                break;
            }
        }

        res.add(str.substring(prev));
        return res;
    }

    public static List<String> rsplit_list(String str, char c, int maxSplits) {
        Preconditions.checkArgument(maxSplits >= 0, "maxSplits<0:" + maxSplits);
        List<String> res = new ArrayList<>(maxSplits == 0 ? str.length() : maxSplits);

        int prev = str.length();
        int splits = 0;
        for(int pos = str.lastIndexOf(c); pos >= 0; pos = str.lastIndexOf(c, prev - 1)) {
            res.add(0, str.substring(pos + 1, prev));
            prev = pos;
            splits++;
            if(maxSplits > 0 && splits >= maxSplits || pos == 0) {
                break;
            }
        }

        res.add(0, str.substring(0, prev));
        return res;
    }

    public static List<String> split_list(String str, String delimeter, int maxSplits) {
        Preconditions.checkArgument(maxSplits >= 0, "maxSplits<0:" + maxSplits);
        if(delimeter.length() == 0) {
            throw new IllegalArgumentException("Delimeter cannot be null");
        }
        List<String> res = new ArrayList<>(maxSplits == 0 ? str.length() : maxSplits);

        int len = delimeter.length();
        int prev = 0;
        int splits = 0;
        for(int pos = str.indexOf(delimeter); pos >= 0; pos = str.indexOf(delimeter, prev)) {
            res.add(str.substring(prev, pos));
            prev = pos + len;
            splits++;
            if(maxSplits > 0 && splits >= maxSplits) {
                break;
            }
        }

        res.add(str.substring(prev));
        return res;
    }

    public static List<String> rsplit_list(String str, String delimeter, int maxSplits) {
        Preconditions.checkArgument(maxSplits >= 0, "maxSplits<0:" + maxSplits);
        if(delimeter.length() == 0) {
            throw new IllegalArgumentException("Delimeter cannot be null");
        }
        List<String> res = new ArrayList<>(maxSplits == 0 ? str.length() : maxSplits);

        int len = delimeter.length();
        int prev = str.length();
        int splits = 0;
        for(int pos = str.lastIndexOf(delimeter); pos >= 0; pos = str.lastIndexOf(delimeter, prev - len)) {
            res.add(0, str.substring(pos + len, prev));
            prev = pos;
            splits++;
            if(maxSplits > 0 && splits >= maxSplits || pos == 0) {
                break;
            }
        }

        res.add(0, str.substring(0, prev));
        return res;
    }

    public static String join(char c, Collection<String> components) {
        StringBuilder res = new StringBuilder(components.size() << 4);

        boolean first = true;
        for(String component: components) {
            if(!first) {
                res.append(c);
            }

            res.append(component);
            first = false;
        }

        return res.toString();
    }

    public static String join(char c, String[] components) {
        StringBuilder res = new StringBuilder(components.length << 4);

        boolean first = true;
        for(String component: components) {
            if(!first) {
                res.append(c);
            }

            res.append(component);
            first = false;
        }

        return res.toString();
    }

    public static String join(String s, byte[] components) {
        int concats = components.length == 0 ? 0 : components.length - 1;
        int estimation = (components.length * 3) + (concats * s.length());

        Preconditions.checkArgument(estimation >= 0);
        StringBuilder res = new StringBuilder(estimation);

        boolean first = true;
        for (byte component : components) {
            if(!first) {
                res.append(s);
            }

            res.append(String.valueOf(component));
            first = false;
        }

        return res.toString();
    }

    public static String join(String s, int[] components) {
        int concats = components.length == 0 ? 0 : components.length - 1;
        int estimation = (components.length * 3) + (concats * s.length());

        Preconditions.checkArgument(estimation >= 0);
        StringBuilder res = new StringBuilder(estimation);

        boolean first = true;
        for (int component : components) {
            if(!first) {
                res.append(s);
            }

            res.append(String.valueOf(component));
            first = false;
        }

        return res.toString();
    }

    public static String join(char c, int[] components) {
        int concats = components.length == 0 ? 0 : components.length - 1;
        int estimation = (components.length * 3) + concats;

        Preconditions.checkArgument(estimation >= 0);
        StringBuilder res = new StringBuilder(estimation);

        boolean first = true;
        for (int component : components) {
            if(!first) {
                res.append(c);
            }

            res.append(String.valueOf(component));
            first = false;
        }

        return res.toString();
    }

    public static String join(String s, Object[] components) {
        int concats = components.length == 0 ? 0 : components.length - 1;
        int estimation = (components.length << 4) + (concats);

        Preconditions.checkArgument(estimation >= 0);
        StringBuilder res = new StringBuilder(estimation);

        boolean first = true;
        for(Object component: components) {
            if(!first) {
                res.append(s);
            }

            res.append(component);
            first = false;
        }

        return res.toString();
    }
    
    public static String join(String s, Iterable<String> components) {
        StringBuilder res = new StringBuilder();
        
        boolean first = true;
        for (String component : components) {
            if (!first) {
                res.append(s);
            }
            
            res.append(component);
            first = false;
        }
        
        return res.toString();
    }

    public static String escape(String str) {
        StringBuilder res = new StringBuilder(str.length() << 1);

        for(int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch(c) {
                case '\f':
                    res.append("\\f");
                    break;

                case '\n':
                    res.append("\\n");
                    break;

                case '\r':
                    res.append("\\r");
                    break;

                case '\t':
                    res.append("\\t");
                    break;

                case '\"':
                    res.append("\\\"");
                    break;

                case '\\':
                    res.append("\\\\");
                    break;

                case '\'':  
                    res.append("\\\'");
                    break;

                default:
                    res.append(c);
                    break;
            }
        }

        return res.toString();
    }

    public static String unescape(String str) {
        StringBuilder res = new StringBuilder(str.length());
        char c;
        boolean slashFound = false;

        for(int i = 0; i < str.length(); i++) {
            c = str.charAt(i);

            if(slashFound) {
                switch(c) {
                    case 'f':
                        res.append('\f');
                        break;

                    case 'n':
                        res.append('\n');
                        break;

                    case 'r':
                        res.append('\r');
                        break;

                    case 't':
                        res.append('\t');
                        break;

                    default:
                        res.append(c);
                        break;
                }

                slashFound = false;
            } else {
                if(c == '\\') {
                    slashFound = true;
                } else {
                    res.append(c);
                }
            }
        }

        return res.toString();
    }


    public static String[] escapeInvalidXmlCharacters(String[] array) {
        if(array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                array[i] = escapeInvalidXmlCharacters(array[i]);
            }
        }
        return array;
    }

    /**
     * Возвращает строку, с которой гарантированно можно производить XML-сериализацию и
     * не получить эксепшн по причине "Character reference "&#8"is an invalid XML character"
     *
     * На вход приходит любая строка - от почты и ника контрагента до содержимого файла.
     * Все невалидные символы экранируются в этом методе через токен типа следующего
     *  "[\u0004]", где вместо 0004 - мапинг отрицательного символа.
     *
     * @param value любая строка
     * @return XML-safe строка
     */
    public static String escapeInvalidXmlCharacters(String value) {
        if (isEmpty(value)) {
            return value;
        }
        StringBuilder out = null;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (Character.isHighSurrogate(current) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
                if (out != null) {
                    out.append(current).append(value.charAt(i + 1));
                }
                i++;
            } else if (isInvalidXmlCharacter(current)) {
                if (out == null) {
                    out = new StringBuilder(value.substring(0, i));
                }
                out.append("[\\u").append(getHexCode(current)).append("]");
            } else if (out != null) {
                out.append(current);
            }
        }
        return out == null ? value : out.toString();
    }

    private static boolean isInvalidXmlCharacter(char ch) {
        return (ch != 0x9 && ch != 0xA && ch != 0xD) && ((ch < 0x20 || ch > 0xD7FF) && (ch < 0xE000 || ch > 0xFFFD) && (ch < 0x10000 || ch > 0x10FFFF));
    }

    private static String getHexCode(char ch) {
        return new String(
                new char[]{
                        leastSignificantHexDigit(ch >>> 12),
                        leastSignificantHexDigit(ch >>> 8),
                        leastSignificantHexDigit(ch >>> 4),
                        leastSignificantHexDigit(ch)
                }
        );
    }

    private static char leastSignificantHexDigit(int ch) {
        return DIGITS.charAt(ch & 0xF);
    }

    public static String stringalize(String str) {
        return str == null ? "null" : '\"' + escape(str) + '\"';
    }

    public static String unstringalize(String str) throws IllegalArgumentException {
        if(str.length() < 2) {
            throw new IllegalArgumentException(String.format("String '%s' too small", str));
        }

        if(str.charAt(0) != '\"') {
            throw new IllegalArgumentException(String.format("'%s' - missing left parentize", str));
        }

        if(str.charAt(str.length() - 1) != '\"') {
            throw new IllegalArgumentException(String.format("'%s' - missing right parentize", str));
        }

        return unescape(str.substring(1, str.length() - 1));
    }

    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    public static <S extends CharSequence> boolean isWhitespace(S str) {
        int len = str.length();
        for(int i = 0; i < len; i++) {
            if(!isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static byte[] toUTF8(String s) {
        return s.getBytes(Charsets.UTF_8);
    }
    
    public static byte[] toASCII(String s) {
        return s.getBytes(Charsets.US_ASCII);
    }

    public static boolean isEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isBlank(final String str) {
        final int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isElementsEmpty(final String[] val) {
        for (String element : val) {
            if(element != null && !element.trim().isEmpty())
                return false;
        }
        return true;
    }


    public static String trimStringByLength(String str, int length) {
        return isEmpty(str) ? str : str.substring(0, Math.min(str.length(), length));
    }

    public static String strip(String string){
        int start = 0;
        int end = string.length() - 1;
        int len = string.length();

        while ((start < len) && (isStopSymbol(string.charAt(start)))) start++;
        while ((end >= 0) && (isStopSymbol(string.charAt(end)))) end--;

        if (end < start) {
            return "";
        }
        return  string.substring(start, end + 1);
    }

    private static boolean isStopSymbol(char c) {
        return (c == ' ') || (c == '\n') || (c == '\t') || (c == '\f') || (c == '\r');
    }

    public static String replaceAll(String text, Map<String, String> replacements) {
        if(replacements == null || replacements.isEmpty() || text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder builder = new StringBuilder(text);
        for (Map.Entry<String, String> token : replacements.entrySet()) {
            String key = token.getKey();
            String val = token.getValue() != null ? token.getValue() : "";
            for(int idx = builder.indexOf(key); idx >= 0; idx = builder.indexOf(key, idx + val.length())) {
                builder.replace(idx, idx + key.length(), val);
            }
        }
        return builder.toString();
    }

    public static List<String> splitToList(String source, String delimiter, List<String> emptyValue) {
        if (isEmpty(source)) {
            return emptyValue;
        }
        if (isEmpty(delimiter)) {
            return Collections.singletonList(source);
        }
        return split_list(source, delimiter);
    }

    public static Stream<String> splitByComma(String source) {
        if (isBlank(source)) {
            return Stream.empty();
        }
        return COMMA_SPLITTER.splitAsStream(source.trim());
    }
}
