package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectMemoryMonitor
{
	private static final boolean debugEnabled = fEnvironment.isDebugEnabled("directmem");


	private final long warningUsedThreshold;

    private final long totalDirectMemory;

    private long usedDirect;

    private long usedMapped = 0;

    private long mapCount = 0;
    
    private BufferPoolMXBean directMemPool;
    
    private BufferPoolMXBean mappedMemPool;

    /**
     * @param maxHeapMemory
     *          used as the direct memory limit when -XX:MaxDirectMemorySize is not given
     * @param memoryWarningFraction
     *          fraction of the direct memory at which the warning threshold is reached
     */
    public DirectMemoryMonitor(float memoryWarningFraction, long maxHeapMemory)
    {

    	List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    	for(BufferPoolMXBean poolBean : pools) {
    		if( "direct".equals(poolBean.getName() ) ) {
    			directMemPool = poolBean;
    		} else if ("mapped".equals(poolBean.getName())) {
    			mappedMemPool = poolBean;
    		}
    	}
    	
    	if(mappedMemPool!=null){
    		usedMapped = mappedMemPool.getMemoryUsed();
    		mapCount = mappedMemPool.getCount();
    	}
    	
        totalDirectMemory = getTotalDirectMemory(maxHeapMemory);
        warningUsedThreshold = (long) (totalDirectMemory * memoryWarningFraction);
        usedDirect = 0L;
    }

    /*
     * Get max direct memory. Use VM arguments if provided else use MaxHeapMemory
     */
    private long getTotalDirectMemory(long maxHeapMemory)
    {
        long totalDirectMemory = maxHeapMemory;

        // Get VM arguments
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        List<String> args = bean.getInputArguments();

        Optional<String> directSize =  args.stream().filter(x->x.contains("-XX:MaxDirectMemorySize")).reduce((x,y)->y);

        if(directSize.isPresent()){
        	String maxDirectMemory = directSize.get();
        	try{
        		totalDirectMemory = convertToByte(maxDirectMemory);
        		fConstants.logger.info("Setting the max direct memory from -XX:MaxDirectMemorySize "+(totalDirectMemory/(1024*1024))+"M");
        	}catch(NumberFormatException e){
        		fConstants.logger.info("Direct memory configuration format incorrect as "+maxDirectMemory+", Setting max direct to max heap "+(maxHeapMemory/(1024*1024))+"M");
        	}
        }else{
    		fConstants.logger.info("Setting the max direct memory as max heap memory  "+(maxHeapMemory/(1024*1024))+"M");
        }
        return totalDirectMemory;
    }

    /**
     * @return true if the memory used is past the warning limit
     */
    boolean isThresholdExceeded()
    {
        return usedDirect >= warningUsedThreshold;
    }

    /**
     * @return the amount of free direct memory
     */
    long getFreeDirectMemory()
    {
        return totalDirectMemory - usedDirect;
    }

    /**
     * @return the amount of used direct memory
     */
    long getUsedDirectMemory()
    {
        return usedDirect;
    }

    /**
     * @return the amount of mapped file memory currently used
     */
    long getUsedMappedMemory() {
    	return usedMapped;
    }
    
    /**
     * Update the current direct memory usage.
     */
    void update()
    {
    	usedDirect = directMemPool.getMemoryUsed();
    	
    	if(mappedMemPool!=null){
    		usedMapped = mappedMemPool.getMemoryUsed();
    		mapCount = mappedMemPool.getCount();
    	}
    	
    	if( debugEnabled && fConstants.logger.isDebugEnabled() ) {
			    fConstants.logger.debug("DirectMemoryMonitor.update, Direct Memory:  total: " + totalDirectMemory + " used: " + usedDirect + " Free: " + getFreeDirectMemory() );    
		    	fConstants.logger.debug("DirectMemoryMonitor.update, Mapped Memory:  Used: " + usedMapped + " Count: " + mapCount);
		    	}
    }
    
    /**
     * @return the total direct memory
     */
    public long getMaxDirectMemory()
    {
        return totalDirectMemory;
    }
    
    /**
     * Converts string to bytes
     * It handles numbers with K, M, G, T extensions and numbers without extension
     * 
     * @param value
     *          String number value
     * @return number in bytes
     */
    static long convertToByte(String value){
    	long l=0;
    	char lastChar=0;
    	if(isNumeric(value)){
    		l = Long.parseLong(value);
    	}else{
			String maxDirectMemory = value.toUpperCase();
			lastChar = maxDirectMemory.charAt(maxDirectMemory.length()-1);
			if(Character.isDigit(lastChar)){
				// no unit suffix, the whole value is in bytes
				l = Long.parseLong(maxDirectMemory.substring(maxDirectMemory.indexOf("=")+1));
			}else{
				l = Long.parseLong(maxDirectMemory.substring(maxDirectMemory.indexOf("=")+1, maxDirectMemory.length()-1));
			}
    	}
    	
		switch(lastChar){
			case 'K':
				l = l*1024L;
				break;
			case 'M':
				l = l*1024L*1024L;
				break;
			case 'G':
				l = l*1024L*1024L*1024L;
				break;
			case 'T':
				l = l*1024L*1024L*1024L*1024L;
				break;
    	}
		return l;
    }
    
    /**
	 * Returns boolean depending on whether string is number
	 * 
	 * @param value
	 *          Input value to check
	 * @return boolean
	 */
	private static boolean isNumeric(String value) {
		Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

}
