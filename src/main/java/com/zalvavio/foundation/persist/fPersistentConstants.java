/*
 * Holds process-wide settings for the persistent store as static fields. Some are read once from
 * fSystemConfiguration when the class loads, each with a built-in default; the others start from
 * fixed values. Most have public static getters and setters. A setter only assigns its field, so
 * any change is seen by every later reader, and no value is checked.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * package level constants
 */
public class fPersistentConstants {

	/** Debug flag, enabled by the "EventManager" debug setting */
	public static final boolean 	sDebug 	= fEnvironment.isDebugEnabled("EventManager");

	protected static final int 		sMixed 	= 0;
	protected static final int 		sPersistent = 1;
	protected static final int 		sMyEventHeaderSize = 12;
	protected static final int 		sEventHeaderSize = 16;
	/**
	 * Indexed by sMixed and sPersistent, so sMyNames[sPersistent] is "Persistent".
	 */
	protected static final String 	sMyNames[] = {"Mixed","Persistent"};
	/**
	 * The MaxFileSize key overrides the default from getMaintenanceThresholdFileSize. It is read
	 * only when the class loads; after that only setMaxFileSize changes it.
	 */
	protected static int 			sMaxFileSize = fSystemConfiguration.getInt("MaxFileSize", getMaintenanceThresholdFileSize());
	protected static int 			sMaxMemSize = fSystemConfiguration.getInt("MaxMemSize", getMaintenanceMemoryThreshold());
	/**
	 * Final, so the configured value, or 10000, stays fixed once the class is loaded.
	 */
	public static final int 		CACHE_SIZE = fSystemConfiguration.getInt("CACHE_SIZE", 10000);
	protected static int 		sMyPageSize = 5000;
	private static boolean 			sAllowCaching = false;

	/**
	 * Set the maximum file size on a persistent realm
	 * @param s the file size
	 */
	public static void setMaxFileSize(int s) {
		sMaxFileSize = s;
	}


	/**
	 * Get the maximum memory size 
	 * @return memory size
	 */
    public static int  getMaxMemSize() {
		return sMaxMemSize;
	}


	/**
	 * Set the maximum memory size 
	 * @param mms memory size
	 */
	public static void setMaxMemSize(int mms) {
		fPersistentConstants.sMaxMemSize = mms;
	}
     
    /**
     * No configuration key feeds this field, unlike sMaxFileSize and sMaxMemSize; only
     * setMaxCacheableSize changes it.
     */
    private static int 				sMaxCacheableSize = 1048576; 
    
	public static int  getMaxCacheableSize() {
		return sMaxCacheableSize;
	}


	public static void setMaxCacheableSize(int mcs) {
		fPersistentConstants.sMaxCacheableSize = mcs;
	}


	public static int  getPageSize() {
		return sMyPageSize;
	}
     
	
	public static void setPageSize(int pageSize) {
		sMyPageSize = pageSize;
	}
	
	
	public static boolean  getAllowCaching() {
		return sAllowCaching;
	}
     
	
	public static void setAllowCaching(boolean allowCaching) {
		sAllowCaching = allowCaching;
	}
    
	
	public static int  getFactoryBufferSize() {
		return sFactoryBufferSize;
	}


	public static void setFactoryBufferSize(int factoryBufferSize) {
		fPersistentConstants.sFactoryBufferSize = factoryBufferSize;
	}


	public static int  getBufferSize() {
		return sBufferSize;
	}


	public static void setBufferSize(int bufferSize) {
		fPersistentConstants.sBufferSize = bufferSize;
	}


	public static int  getDefaultBatchSize() {
		return sDefaultBatchSize;
	}


	public static void setDefaultBatchSize(int defaultBatchSize) {
		fPersistentConstants.sDefaultBatchSize = defaultBatchSize;
	}


	public static int  getMaxTimeBetweenSync() {
		return sMaxTimeBetweenSync;
	}


	public static void setMaxTimeBetweenSync(int maxTimeBetweenSync) {
		fPersistentConstants.sMaxTimeBetweenSync = maxTimeBetweenSync;
	}
	
	
	/**
	 * 104857600 is 100 × 1024 × 1024 bytes, and it is also the default for sMaxFileSize.
	 */
	public static int getMaintenanceThresholdFileSize() { // 100mb
		return 104857600; 
	}

	public static int getMaintenanceMemoryThreshold() {   // 100mb
		return 104857600; 
	}
	
	private static boolean sEnableBufferedReads = true;
	
	
	/**
	 * These fields are declared after the accessors that return them, but they are read only
	 * inside methods. Their initial values are therefore in place before any getter can run.
	 */
	private static long sMaxSyncTime = 1000;
	private static int sDefaultBatchSize = 50;
	private static int sMaxTimeBetweenSync = 20;
	
	private static int sBufferSize = 32768;
	private static int sFactoryBufferSize = 1048576;

	/**
	 * Get the max sync time
	 * @return maxSyncTime
	 */
	public static long getMaxSyncTime() {
		return sMaxSyncTime;
	}

	/**
	 * Set the max sync time
	 * @param maxTime the max sync time
	 */
	public static void setMaxSyncTime(long maxTime) {
		sMaxSyncTime = maxTime;
	}
	
	public final static String PERSISTED_STORE_FILE_EXTENSION = ".mem";
}
