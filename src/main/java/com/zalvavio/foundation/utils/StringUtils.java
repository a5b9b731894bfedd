package com.zalvavio.foundation.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if s is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return true if s is null, "" or only white space
     */
    public static boolean isEmptyTrimmed(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Compares two strings, counting null and "" as the same value.
     * 
     * @return true if both are empty or they are equal
     */
    public static boolean equalsIfEmpty(String a, String b) {
        if (isEmpty(a)) {
            return isEmpty(b);
        }
        return a.equals(b);
    }

    /**
     * Removes a leading and a trailing character, each only if present, e.g.
     * "[::1]" stripped of '[' and ']' gives "::1".
     * 
     * @param s
     *            the string
     * @param leading
     *            the character to remove from the start
     * @param trailing
     *            the character to remove from the end
     * @return the stripped string
     */
    public static String strip(String s, char leading, char trailing) {
        int start = 0;
        int end = s.length();
        if (end > 0 && s.charAt(0) == leading) {
            start++;
        }
        if (end > start && s.charAt(end - 1) == trailing) {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * Splits a string at each occurrence of a separator (taken literally). The
     * parts are trimmed and empty parts left out.
     * 
     * @param s
     *            the string, e.g. "a, b,,c"
     * @param separator
     *            the separator, e.g. ","
     * @return the parts, e.g. [a, b, c]
     */
    public static List<String> splitToList(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
            start = end + separator.length();
        }
        return parts;
    }

    /**
     * @return the String forms of the items, separated by separator
     */
    public static String join(String separator, Object[] items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * @return the String forms of the items, separated by separator
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * @param s
     *            a decimal number, e.g. a numeric id
     * @return its value, or 0 if s is null or not a number
     */
    public static long toLong(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
