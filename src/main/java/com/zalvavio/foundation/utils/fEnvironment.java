package com.zalvavio.foundation.utils;

/**
 * Facts about the environment the JVM runs in, and the settings taken from it.
 * <p>
 * Debug output of an area is turned on by naming the area in the system
 * property {@value #DEBUG_PROPERTY}, a comma separated list (case does not
 * matter; "all" turns on every area), e.g. <code>-DDEBUG=comms,multiplex</code>.
 * </p>
 * <p>
 * The tools take proxy and SSL settings from environment variables:
 * HPROXY (host:port of the HTTP(S) proxy), HAUTH (user:password for the proxy),
 * CKEYSTORE / CKEYSTOREPASSWD (the client key store and its password) and
 * CAKEYSTORE / CAKEYSTOREPASSWD (the trust store and its password).
 * </p>
 */
public final class fEnvironment {

    public static final String DEBUG_PROPERTY = "DEBUG";

    private fEnvironment() {
    }

    /**
     * @param key
     *            the setting's name
     * @param defaultValue
     *            the value if it is not set
     * @return the system property of that name, else the environment variable
     *         of that name, else defaultValue
     */
    public static String getProperty(String key, String defaultValue) {
        String value = fSystemConfiguration.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value != null ? value : defaultValue;
    }

    /**
     * @param area
     *            the name of an area of the code
     * @return true if debug output is turned on for the area
     */
    public static boolean isDebugEnabled(String area) {
        String areas = fSystemConfiguration.getProperty(DEBUG_PROPERTY);
        if (areas == null) {
            return false;
        }
        for (String name : areas.split(",")) {
            name = name.trim();
            if (name.equalsIgnoreCase(area) || name.equalsIgnoreCase("all")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name of the user running the JVM
     */
    public static String getUsername() {
        return fSystemConfiguration.getProperty("user.name");
    }

    /**
     * @return the proxy credentials (HAUTH, user:password) Base64 encoded, as a
     *         Basic Proxy-Authorization header carries them; null if not set
     */
    public static String getProxyAuthString() {
        String auth = getProperty("HAUTH", null);
        return auth != null ? Base64.encode(fStringByteConverter.convert(auth)) : null;
    }

    /**
     * Sets the JVM's proxy properties from the HPROXY and HAUTH environment
     * variables. Properties already set are kept.
     */
    public static void setProxyEnvironments() {
        String proxy = System.getenv("HPROXY");
        if (proxy != null) {
            int colon = proxy.lastIndexOf(':');
            String host = colon > 0 ? proxy.substring(0, colon) : proxy;
            copyToProperty(host, "http.proxyHost");
            copyToProperty(host, "https.proxyHost");
            if (colon > 0) {
                copyToProperty(proxy.substring(colon + 1), "http.proxyPort");
                copyToProperty(proxy.substring(colon + 1), "https.proxyPort");
            }
        }
        copyToProperty(System.getenv("HAUTH"), "HAUTH");
    }

    /**
     * Sets the JVM's key store and trust store properties from the CKEYSTORE,
     * CKEYSTOREPASSWD, CAKEYSTORE and CAKEYSTOREPASSWD environment variables.
     * Properties already set are kept.
     */
    public static void setSSLEnvironments() {
        copyToProperty(System.getenv("CKEYSTORE"), "javax.net.ssl.keyStore");
        copyToProperty(System.getenv("CKEYSTOREPASSWD"), "javax.net.ssl.keyStorePassword");
        copyToProperty(System.getenv("CAKEYSTORE"), "javax.net.ssl.trustStore");
        copyToProperty(System.getenv("CAKEYSTOREPASSWD"), "javax.net.ssl.trustStorePassword");
    }

    private static void copyToProperty(String value, String property) {
        if (value != null && System.getProperty(property) == null) {
            System.setProperty(property, value.trim());
        }
    }
}
