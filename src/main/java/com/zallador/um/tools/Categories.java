/*
 * Holds the numbered display labels that group the tools, running from store tools through
 * diagnostic tools.
 */
package com.zallador.um.tools;

public class Categories
{

    /**
     * The number prefix is part of each string, so any code that prints or compares these labels
     * sees it too.
     */
    public static final String STORE   = "1. Store tools";
    public static final String CLUSTER = "2. Cluster tools";
    public static final String INTERFACE = "3. Interface tools";    
    public static final String PUBLISH = "4. Publish tools";
    public static final String SUBSCRIBE = "5. Subscribe tools";
    public static final String SECURITY = "6. Security tools";
    public static final String ZONE = "7. Zone tools";
    public static final String JMS = "8. JMS tools";
    public static final String RECOVERY = "9. Recovery";
    public static final String DURABLE = "10. Durable tools";
    public static final String MISC = "11. Misc";
    public static final String SITE = "12. Site tools";
    public static final String DIAG = "13. Diagnostic tools";
    
}
