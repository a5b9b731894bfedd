/*
 * Detects the running JVM and maps it to a package suffix such as "v1_8" or "v11", under which
 * version-specific helper classes are looked up by name. getVersion classifies IBM JVMs by vendor,
 * Java 9 and later by major number, and "1.x" versions against the supported list; validateVersion
 * falls back to the default 1.8 suffix whenever that package has no fURLHelper class. A static
 * initialiser runs detection once and loads the matching fUnSafeImpl into myUnSafe, which
 * getUnsafe returns, null if loading failed. getVersionAsFloat converts the suffix back to a
 * number.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 *  <p>
 * fJDKHelperBase is responsible for abstracting the JDK specific functionality
 * so all validation for which vendor is correct is contained within this class.
 * <p>
 * 
 * 
 */
public class fJDKHelperBase
{
    /**
     * Matched against the lower-cased vendor and returned as the suffix, so an "ibm" package is
     * probed for it.
     */
    public static final String sIBMIdentifier = "ibm";

    // This is so we have a module versionset so we know unsupported java
    // versions
    private static String[] sSupported = new String[] { "1.5", "1.6", "1.7", "1.8", "1.9", "11",sIBMIdentifier};

    /**
     * Default for unknown or unsupported versions; its first three characters become the suffix
     * "v1_8".
     */
    private static final String sDefaultVersion = "1.8";
    
    static
    {
        setup();
    }

    /**
     * Having no initialiser, this field keeps the value that setup assigned from the earlier
     * static block.
     */
    protected static fUnSafe myUnSafe;
    
    private static void setup()
    {
        String version = getVersion();
        try
        {
            loadUnSafeSupport(version);
        }
        catch (Exception e)
        {
            // Failure is only printed, and myUnSafe stays null.
            System.out.println("Failed to load the Unsafe utility due to: " + e.getMessage());
        }
    }
    
    /**
     * Get the version of java in use.
     * 
     * @return String representing the version.
     */
    public static String getVersion()
    {
        String javaVersion = fSystemConfiguration.getProperty("java.version");
        String vendor = fSystemConfiguration.getProperty("java.vm.vendor");

        if (vendor == null)
        {
            vendor = fSystemConfiguration.getProperty("java.vendor");
        }

        // IBM JVMs are identified by the vendor
        if (vendor.toLowerCase().contains(sIBMIdentifier))
        {
            return sIBMIdentifier;
        }

        // Java 9 and later number releases "9.0.4", "11.0.2", "17.0.9", "21": no "1." prefix
        if (!javaVersion.startsWith("1."))
        {
            // Reads the leading digits, e.g. "11.0.2" gives 11, "21" gives 21, and "9.0.4" gives
            // 9; 11 or more maps to "v11", anything lower, including 0 when there are no leading
            // digits, maps to "v1_9".
            int end = 0;
            while (end < javaVersion.length() && Character.isDigit(javaVersion.charAt(end)))
            {
                end++;
            }
            int major = end == 0 ? 0 : Integer.parseInt(javaVersion.substring(0, end));
            return validateVersion(major >= 11 ? "v11" : "v1_9");
        }

        boolean validVersion = false;
        // validate the java version
        for (int i = 0; i < sSupported.length; i++)
        {
            // A plain prefix test, e.g. "1.7.0_80" matches "1.7"; an unmatched version leaves
            // version null, which later gets the default.
            if (javaVersion.startsWith(sSupported[i]))
            {
                validVersion = true;
            }
        }

        String version = null;
        if (validVersion)
        {
            String temp = javaVersion.substring(0, 3);

            try
            {
                float val = Float.parseFloat(temp);
                // For example "1.8" gives 18 and is kept, while a "1.x" value above 1.9 is
                // replaced by the default "1.8".
                if ((int) (val * 10) > 19)
                {
                    javaVersion = sDefaultVersion;
                }
            }
            catch (Throwable t)
            {
            }

            if (javaVersion.startsWith("1.4.1"))
            {
                version = "v1_4_1";
            }
            else
            {
                temp = javaVersion.substring(0, 3);
                // For example "1.7" becomes "v1_7"; a string whose second character is not a dot
                // is used unchanged.
                if (temp.charAt(1) == '.')
                {
                    version = "v" + temp.charAt(0) + "_" + temp.charAt(2);
                }
                else
                {
                    version = temp;
                }
            }
        }

        return validateVersion(version);
    }

    public static float getVersionAsFloat()
    {
        String ver = fJDKHelper.getVersion();
        // For IBM the actual java.version is matched against the list and that entry parsed, e.g.
        // "1.8.0_x" gives 1.8; if nothing matches, "ibm" fails to parse below and 0 is returned.
        if (ver.equals(sIBMIdentifier))
        {
            ver = fSystemConfiguration.getProperty("java.version");
            for (int i = 0; i < sSupported.length; i++)
            {
                if (ver.startsWith(sSupported[i]))
                {
                    return Float.parseFloat(sSupported[i]);
                }
            }
        }
        float val = 0;
        try
        {
            // For example "v1_8" becomes "1_8", then "1.8", giving 1.8f, and "v11" gives 11;
            // unparsable text gives 0.
            if (ver.startsWith("v"))
            {
                ver = ver.substring(1);
            }
            if (ver.contains("_"))
            {
                ver = ver.replace("_", ".");
            }
            val = Float.parseFloat(ver);
        }
        catch (NumberFormatException e)
        {
        }
        return val;
    }

    private static String validateVersion(String version)
    {
        String result = version;

        // A null version gets the default suffix "v1_8" directly, without probing for a class.
        if (version == null)
        {
            result = sDefaultVersion.substring(0, 3);
            if (result.charAt(1) == '.')
            {
                result = "v" + result.charAt(0) + "_" + result.charAt(2);
            }
        }
        else
        {
            // On the off chance we have specified a new java version that is
            // not known by the helper,
            // default to 1.8
            String path = "com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper";

            try
            {
                // Loading the helper class confirms that a package exists for this suffix; if it
                // is missing, the default suffix is used instead.
                Class.forName(path);
            }
            catch (ClassNotFoundException e)
            {
                result = sDefaultVersion.substring(0, 3);
                if (result.charAt(1) == '.')
                {
                    result = "v" + result.charAt(0) + "_" + result.charAt(2);
                }
            }
        }
        return result;
    }
    
    private static void loadUnSafeSupport(String detectedVersion) throws Exception
    {
        if (detectedVersion == null)
        {
            return;
        }
        
        // The class is found by naming convention from the detected suffix; a missing class or
        // failed instantiation throws to setup, and an instance that is not an fUnSafe is ignored.
        Class unsafe = Class.forName("com.zalvavio.foundation.drivers.jdk." + detectedVersion + ".fUnSafeImpl");
        if (unsafe != null)
        {
            Object o = unsafe.newInstance();
            if (o instanceof fUnSafe)
            {
                myUnSafe = (fUnSafe) o;
            }
        }
    }
    
    public static fUnSafe getUnsafe()
    {
        return myUnSafe;
    }
}
