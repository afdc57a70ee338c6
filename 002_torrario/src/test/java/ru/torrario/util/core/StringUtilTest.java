package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.testng.annotations.Test;

public class StringUtilTest {

    @Test
    public void splitsWithMaxCount() {
        assertEquals(StringUtil.split("a,b,c", ','), new String[]{"a", "b", "c"});
        assertEquals(StringUtil.split("a,b,c", ',', 1), new String[]{"a", "b,c"});
        assertEquals(StringUtil.rsplit("a,b,c", ',', 1), new String[]{"a,b", "c"});
        assertEquals(StringUtil.split("a::b::c", "::", 1), new String[]{"a", "b::c"});
        assertEquals(StringUtil.rsplit("a::b::c", "::", 1), new String[]{"a::b", "c"});
        assertEquals(StringUtil.rsplit("a::b::c", "::"), new String[]{"a", "b", "c"});
    }

    @Test
    public void rsplitMirrorsSplitOnOverlappingDelimiters() {
        assertEquals(StringUtil.split("a:::b", "::"), new String[]{"a", ":b"});
        assertEquals(StringUtil.rsplit("a:::b", "::", 0), new String[]{"a:", "b"});
    }

    @Test
    public void joinsEscapesAndReplaces() {
        assertEquals(StringUtil.join(';', Arrays.asList("a", "b")), "a;b");
        assertEquals(StringUtil.join("-", new int[]{1, 2, 3}), "1-2-3");

        String raw = "tab\there \"quoted\" 'single' back\\slash\nline";
        assertEquals(StringUtil.escape("a\tb\"c\n"), "a\\tb\\\"c\\n");
        assertEquals(StringUtil.unescape(StringUtil.escape(raw)), raw);
        assertEquals(StringUtil.stringalize("x\ny"), "\"x\\ny\"");
        assertEquals(StringUtil.unstringalize(StringUtil.stringalize(raw)), raw);
        assertEquals(StringUtil.stringalize(null), "null");
        assertThrows(IllegalArgumentException.class, () -> StringUtil.unstringalize("\"open"));

        assertEquals(StringUtil.escapeInvalidXmlCharacters("ok\u0004end"), "ok[\\u0004]end");
        assertEquals(StringUtil.escapeInvalidXmlCharacters("plain"), "plain");
        assertEquals(StringUtil.escapeInvalidXmlCharacters("ok\u0004\uD83D\uDE00"), "ok[\\u0004]\uD83D\uDE00");
        assertEquals(StringUtil.trimStringByLength("abcdef", 3), "abc");
        assertEquals(StringUtil.trimStringByLength("ab", 3), "ab");
        assertEquals(StringUtil.replaceAll("${a} and ${b}, ${a}", ImmutableMap.of("${a}", "x${a}", "${b}", "")), "x${a} and , x${a}");
    }
}
