package com.zallador.um.tools.diagnostic.collector.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for reading Tanuki wrapper configuration files.
 */
public final class TanukiUtil {

  private TanukiUtil() {
    throw new AssertionError();
  }

  public static List<String> readTanukiConf(final File conf) throws IOException {

    if (conf == null) {
      throw new IllegalArgumentException("Tanuki configuration file must not be null");
    }

    final List<String> contents = new ArrayList<String>();

    BufferedReader r = null;
    try {
      // read each line from the specified configuration...
      final FileInputStream in = new FileInputStream(conf);
      r = new BufferedReader(new InputStreamReader(in));

      String line;
      while ((line = r.readLine()) != null) {
        contents.add(line);
      }
    } finally {
      if (r != null) {
        try {
          r.close();
        } catch (IOException e) {
          // consume
        }
      }
    }

    return contents;
  }

  /**
   * Reads the value of the specified system property set by the <code>lines</code> of the
   * Tanuki wrapper configuration. If there are multiple system definitions for the
   * specified property in <code>lines</code> then the last value found is returned.
   * 
   * @param lines the configuration to read from
   * @param sysPropName the system property to find in the given configuration
   * @return the value of the system property or null if it cannot be found
   * @throws IllegalArgumentException if <code>sysPropName</code> is null
   */
  public static String readSystemPropValue(final List<String> lines, final String sysPropName) {

    if (sysPropName == null) {
      throw new IllegalArgumentException("System property name must not be null");
    }

    // a global stripquotes flag applies to every additional definition; a stripquotes
    // flag may also be set per definition, see below
    final boolean globalStripQuotesFlag =
        lines.contains("wrapper.java.additional.default.stripquotes=TRUE");

    // match the last definition of the specified system property, e.g.
    // wrapper.java.additional.3="-DAmiLocal=/apps/wmbroker"
    // wrapper.java.additional.100="-DAmiInstall=/apps/wmbroker"
    // should find /apps/wmbroker (last definition of single system property)
    final Pattern p =
        Pattern.compile(String.format(WRAPPER_JAVA_ADDITIONAL_PROP_PATTERN, sysPropName));

    // search the configuration in reverse order
    String sysPropValue = null;
    for (int i = lines.size() - 1; i >= 0; i--) {
      final String line = lines.get(i);

      // skip line if not a java additional definition
      if (!line.startsWith(WRAPPER_JAVA_ADDITIONAL_PROP_PREFIX)) {
        continue;
      }

      final Matcher m = p.matcher(line);
      if (m.matches()) {
        // read the index of this definition...
        final String index = m.group(1);
        sysPropValue = m.group(2);

        // JVM system property value may or may not be located between quotes...
        final boolean currStripQuotesFlag =
            lines.contains("wrapper.java.additional." + index + ".stripquotes=TRUE");

        boolean shouldStripQuotes = globalStripQuotesFlag || currStripQuotesFlag;
        if (shouldStripQuotes) {
          // for windows / java.cpp assumptions...
          if (DiagnosticUtil.isWindowsOS()) {
            // tanuki substitutes backslashes with double slashes, unsubstitute them
            sysPropValue = sysPropValue.replace("\\\\", "\\");
            // java.cpp escapes double quotes (unescape to string value of property...)
            sysPropValue = sysPropValue.replace("\\\"", "\"");
            // java.cpp also quotes system property values on windows
            sysPropValue = sysPropValue.replace("\"", "");
          }
        }

        break;
      }
    }

    return sysPropValue;
  }

  /**
   * Reads the value of a Tanuki wrapper property (not to be confused with a Java system
   * property).
   * 
   * @param lines the lines of a Tanuki wrapper configuration file
   * @param wrapperPropKey the name of the property to read from the wrapper configuration
   * @param defaultValue some value to return if the wrapper property cannot be located
   *        (may be null)
   * @return the value of the wrapper property or the default value if it cannot be located
   * @throws IllegalArgumentException if <code>wrapperPropKey</code> is <code>null</code>
   */
  public static String readWrapperPropValue(List<String> lines, String wrapperPropKey,
      String defaultValue) {

    if (wrapperPropKey == null) {
      throw new IllegalArgumentException("Wrapper property name must not be null");
    }

    String value = null;
    String prefix = wrapperPropKey + "=";

    // lines might contain multiple definitions of the same wrapper property with the last
    // one taking precedence
    for (int i = lines.size() - 1; i >= 0; i--) {
      String line = lines.get(i);

      // skip line if not a matching property
      if (!line.startsWith(prefix)) {
        continue;
      }

      if (line.length() > prefix.length()) {
        value = line.substring(prefix.length());
        break;
      }
    }

    if (value == null) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * Matches a definition of the specified system property, e.g.
   * 
   * <pre>
   *   wrapper.java.additional.3="-DAmiLocal=/apps/wmbroker"
   * </pre>
   * 
   * Group 1 is the index of the definition, group 2 the property value.
   */
  private static final String WRAPPER_JAVA_ADDITIONAL_PROP_PATTERN =
      "^wrapper\\.java\\.additional\\.(\\d+)=\"?-D\\Q%s\\E=(.*?)(=?\"|$)";

  /**
   * The expected prefix of a Java additional system property in the Tanuki configuration.
   * The value of constant is "wrapper.java.additional."
   */
  private static final String WRAPPER_JAVA_ADDITIONAL_PROP_PREFIX =
      "wrapper.java.additional.";
}
