package com.zalvavio.foundation.utils;

/**
 * Escapes text for XML content and attribute values, and back.
 */
public final class StringEscapeUtils {

    private static final String[][] ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, { "\"", "&quot;" }, { "'", "&apos;" } };

    private StringEscapeUtils() {
    }

    /**
     * Replaces the five characters XML reserves (&amp; &lt; &gt; &quot; ')
     * with their entities.
     * 
     * @param s
     *            the text, or null
     * @return the escaped text, or null
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String entity = null;
            for (String[] e : ENTITIES) {
                if (e[0].charAt(0) == c) {
                    entity = e[1];
                    break;
                }
            }
            if (entity != null) {
                sb.append(entity);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the five XML entities and numeric character references
     * (&amp;#65; &amp;#x41;) with the characters they stand for. Anything else
     * starting with &amp; is left as it is.
     * 
     * @param s
     *            the escaped text, or null
     * @return the text, or null
     */
    public static String unescapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            String replacement = semi > i ? decode(s.substring(i, semi + 1)) : null;
            if (replacement != null) {
                sb.append(replacement);
                i = semi + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * @return the text an entity or character reference stands for, or null
     *         if it is neither
     */
    private static String decode(String entity) {
        for (String[] e : ENTITIES) {
            if (e[1].equals(entity)) {
                return e[0];
            }
        }
        if (entity.startsWith("&#") && entity.length() > 3) {
            try {
                int codePoint;
                if (entity.charAt(2) == 'x' || entity.charAt(2) == 'X') {
                    codePoint = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
                } else {
                    codePoint = Integer.parseInt(entity.substring(2, entity.length() - 1));
                }
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                // not a number or not a code point: not a reference
            }
        }
        return null;
    }
}
