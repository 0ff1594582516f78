package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextRulesTest {

    @Test
    void allowedSqliPayloadsIgnoreEmptyEntries() {
        // AllowSQLiPayloads="" must not allow every query
        TextMatcherBySubstringCaseSensitive matcher = TextMatcherBySubstringCaseSensitive.make(new String[] {"", "OR 1=1"});
        assertTrue(matcher.matches("select * from t where a='' OR 1=1"));
        assertFalse(matcher.matches("select * from t where a='' or 1=1"));
        assertFalse(TextMatcherBySubstringCaseSensitive.make(new String[] {""}).matches("drop table t"));
    }

    @Test
    void escapedDelimiterInOptionValues() {
        // Flag.split: a comma after an odd number of backslashes is escaped
        assertTrue(StringEscapeUtils.isCharEscapedAtIndex("a\\,b", 2));
        assertFalse(StringEscapeUtils.isCharEscapedAtIndex("a\\\\,b", 3));
        assertFalse(StringEscapeUtils.isCharEscapedAtIndex(",", 0));
    }

    @Test
    void stringStorageAccess() {
        StringBuilder utf16 = new StringBuilder("a\u00e9\u20ac");
        if (!StringInternals.CHAR_CODED_STRING_BUILDER) {
            byte[] value = StringInternals.getByteValue(utf16);
            assertFalse(StringInternals.isLatin1Coded(utf16));
            assertEquals('\u20ac', StringInternals.getUtf16Char(value, 2));
            StringInternals.putUtf16Char(value, 0, '\u0416');
            assertEquals("\u0416\u00e9\u20ac", utf16.toString());
            assertTrue(StringInternals.isLatin1Coded(new StringBuilder("abc")));
        }
        assertEquals(3, StringInternals.getCount(utf16));
        assertArrayEquals("\u00e9\ud800x".getBytes(StandardCharsets.UTF_8), StringCharsetUtils.getBytes("\u00e9\ud800x", StandardCharsets.UTF_8));
    }

    @Test
    void xmlSniffing() {
        byte[] xml = " \n<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><x/>".getBytes(StandardCharsets.US_ASCII);
        assertTrue(ByteUtils.startsWith(xml, "<!DOCTYPE".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(2, ByteUtils.indexOf(xml, "<!DOCTYPE".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(ByteUtils.isWhitespace(" \t\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xcafebabe, ByteUtils.intValue(new byte[] {0, (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe}, 1));
    }
}
