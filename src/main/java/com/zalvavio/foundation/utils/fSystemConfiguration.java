package com.zalvavio.foundation.utils;

/**
 * Reads configuration settings from the JVM's system properties. Where the
 * properties cannot be read (a sandboxed applet) every setting takes its
 * default.
 */
public final class fSystemConfiguration {

    private static final boolean sIsAnApplet = !canReadProperties();

    private fSystemConfiguration() {
    }

    private static boolean canReadProperties() {
        try {
            System.getProperty("java.version");
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * @return true when the JVM does not let the code read system properties
     */
    public static boolean isAnApplet() {
        return sIsAnApplet;
    }

    /**
     * @param key
     *            the setting's name
     * @return its value, or null if it is not set
     */
    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * @param key
     *            the setting's name
     * @param defaultValue
     *            the value if it is not set
     * @return its value, or defaultValue
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    /**
     * @return the setting as an int; defaultValue if it is not set or not a
     *         number
     */
    public static int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: use the default
            }
        }
        return defaultValue;
    }

    /**
     * @return the setting as a long; defaultValue if it is not set or not a
     *         number
     */
    public static long getLong(String key, long defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // not a number: use the default
            }
        }
        return defaultValue;
    }

    /**
     * @return true if the setting is "true" (any case), false if it is set to
     *         anything else, defaultValue if it is not set
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }
}
