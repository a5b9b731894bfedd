/*
 * Holds the exact strings written into realm configuration XML nodes, grouped by setting: channel
 * type, checksum, encryption, window and event handling.
 */
package com.zallador.um.tools;

/**
 * Contains the string constants for nodes used to build the realm configuration XML
 * @deprecated
 * 
 * 
 */
@Deprecated
public interface RealmXMLConstants
{
    public static final String RELIABLE_TYPE = "RELIABLE_TYPE";
    public static final String PERSISTENT_TYPE = "PERSISTENT_TYPE";
    public static final String MIXED_TYPE = "MIXED_TYPE";    
    
    /**
     * CRC_NONE and ENCRYPT_NONE share the value "NONE", so only the enclosing node tells which
     * setting is off.
     */
    public static final String CRC_NONE = "NONE";
    public static final String CRC = "CRC";
    public static final String MD5 = "MD5";
    public static final String SHA = "SHA";
    public static final String ENCRYPT_NONE = "NONE";
    public static final String AES_128 = "AES-128";
    public static final String AES_192 = "AES-192";
    public static final String AES_256 = "AES-256";
    
    
    /**
     * Window values use hyphens, unlike the underscored values elsewhere.
     */
    public static final String ACK_WINDOW = "ACK-WINDOW";  
    public static final String NACK_WINDOW = "NACK-WINDOW";
    
    public static final String BROADCAST = "BROADCAST";  
    /**
     * These values carry a "_TYPE" suffix their constant names lack.
     */
    public static final String DROP_EVENTS = "DROP_EVENTS_TYPE";
    public static final String MERGE_EVENTS = "MERGE_EVENTS_TYPE";  
}
