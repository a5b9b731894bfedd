/*
 * Holds byte codes for booleans, null and several value and container types, the byte widths of
 * byte, int and long, and a length marker for a null array. It also holds the charset name chosen
 * once, when the class loads.
 */
package com.zalvavio.foundation.base;

/**
 * Value storage class  
 */
public class fObjectIds {

	/**
	 * Class Fields
	 */
	public static final byte sc_false = 0;
	public static final byte sc_true = 1;
	public static final byte sc_null = 20;
	public static final byte sc_Int = 21;
	public static final byte sc_Long = 22;
	public static final byte sc_Float = 23;
	public static final byte sc_String = 24;
	public static final byte sc_ByteArray = 25;
	public static final byte sc_Vector = 30;
	public static final byte sc_Queue = 31;
	public static final byte sc_SortedMap = 32;
	public static final byte sc_Stack = 33;
	public static final byte sc_nExternalable = 45;
	public static final byte sc_fBaseEvent = 46;
	public static final byte sc_Object = 50;
	public static final int sc_byteSize = 1;
	public static final int sc_intSize = 4;
	public static final int sc_longSize = 8;
	public static final int NULL_ARRAY = -1;

	/**
	 * Set once at class initialization; it stays null if neither charset name is accepted.
	 */
	public static final String sc_StringEncoding = encodingString();
	
	private static String encodingString() {
		String encoding = "UTF-8";
		try
		{
			// Only a probe: the encoded bytes are discarded, and an unsupported name throws, which
			// starts the fallback.
			encoding.getBytes(encoding);
		}
		catch (Exception e)
		{
			encoding = "UTF8";
			try
			{
				encoding.getBytes(encoding);
				
			}
			catch (Exception e1)
			{
				System.out.println("Unable to set default encoding");
				encoding = null;
			}
		}
		return encoding;
	}
}
