package com.zalvavio.foundation.utils;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class fUtilsTest {

    @Test
    void stringByteConverterUsesUtf8() {
        byte[] bytes = fStringByteConverter.convert("a\u20ac");
        assertArrayEquals(new byte[] { 'a', (byte) 0xe2, (byte) 0x82, (byte) 0xac }, bytes);
        assertEquals("a\u20ac", fStringByteConverter.convert(bytes));
        assertEquals("\u20ac", fStringByteConverter.convert(bytes, 1, 3));
    }

    @Test
    void stringUtilsRules() {
        assertEquals(List.of("a", "b", "c"), StringUtils.splitToList(" a, b,,c ,", ","));
        assertEquals(List.of(), StringUtils.splitToList("", ","));
        assertEquals("::1", StringUtils.strip("[::1]", '[', ']'));
        assertEquals("host", StringUtils.strip("host", '[', ']'));
        assertTrue(StringUtils.equalsIfEmpty(null, ""));
        assertFalse(StringUtils.equalsIfEmpty("", "x"));
        assertFalse(StringUtils.equalsIfEmpty("x", null));
        assertTrue(StringUtils.isEmptyTrimmed(" \t"));
        assertFalse(StringUtils.isEmpty(" "));
        assertEquals("1,2,3", StringUtils.join(",", List.of(1, 2, 3)));
        assertEquals(255L, StringUtils.toLong("255"));
        assertEquals(0L, StringUtils.toLong("consumer-1"));
    }

    @Test
    void xmlEscapingRoundTripsAndDecodesCharacterReferences() {
        String text = "<a href=\"x\">Tom & Jerry's</a>";
        String escaped = StringEscapeUtils.escapeXml(text);
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", escaped);
        assertEquals(text, StringEscapeUtils.unescapeXml(escaped));
        assertEquals("AA\u20ac &nbsp; &#zz; & x", StringEscapeUtils.unescapeXml("&#65;&#x41;&#8364; &nbsp; &#zz; & x"));
        assertEquals("&lt;", StringEscapeUtils.unescapeXml("&amp;lt;"), "decoded once only");
    }

    @Test
    void asciiNumbers() {
        byte[] header = "Content-Length: 1234\r\n".getBytes();
        assertEquals(1234, fAsciiByteArrayToPrimitiveType.convertToInt(header, 16, 100), "stops at the first non digit");
        assertEquals(12, fAsciiByteArrayToPrimitiveType.convertToInt(header, 16, 2));
        assertEquals(-1, fAsciiByteArrayToPrimitiveType.convertToInt(header, 0, 5));
        assertArrayEquals("1024".getBytes(), fAsciiEncoder.encodeInt(1024));
        assertEquals("AAEC/w==", Base64.encode(new byte[] { 0, 1, 2, (byte) 0xff }));
    }

    @Test
    void configurationFromSystemProperties() {
        System.setProperty("fUtilsTest.int", "x12");
        System.setProperty("fUtilsTest.long", " 12 ");
        assertEquals(7, fSystemConfiguration.getInt("fUtilsTest.int", 7), "not a number gives the default");
        assertEquals(12L, fSystemConfiguration.getLong("fUtilsTest.long", 7));
        assertTrue(fSystemConfiguration.getBoolean("fUtilsTest.unset", true));
        assertFalse(fSystemConfiguration.getBoolean("fUtilsTest.int", true));

        String old = System.getProperty(fEnvironment.DEBUG_PROPERTY);
        try {
            System.setProperty(fEnvironment.DEBUG_PROPERTY, "comms, Multiplex");
            assertTrue(fEnvironment.isDebugEnabled("multiplex"));
            assertFalse(fEnvironment.isDebugEnabled("auth"));
            System.setProperty(fEnvironment.DEBUG_PROPERTY, "all");
            assertTrue(fEnvironment.isDebugEnabled("auth"));
        } finally {
            if (old == null) {
                System.clearProperty(fEnvironment.DEBUG_PROPERTY);
            } else {
                System.setProperty(fEnvironment.DEBUG_PROPERTY, old);
            }
        }
    }

    @Test
    void debugConfigManagerMatchesConnectionHostsAgainstTheAdapterList() throws Exception {
        File file = File.createTempFile("fUtilsTest", ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "adapter_0=10.0.0.1\nadapter_1=::1\nadapter_3=10.0.0.3\n");
        System.setProperty(fDebugConfigManager.CONFIG_FILE_PROPERTY, file.getPath());
        fDebugConfigManager manager = fDebugConfigManager.getInstance();
        assertEquals("10.0.0.1", manager.getConfig("10.0.0.1:9000"));
        assertEquals("::1", manager.getConfig("[::1]:9000"));
        assertNull(manager.getConfig("10.0.0.3:9000"), "the list ends at the first missing number");
        assertNull(manager.getConfig("10.0.0.11:9000"));
    }
}
