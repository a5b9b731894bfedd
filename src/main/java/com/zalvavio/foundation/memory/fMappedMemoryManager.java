/*
 * Maps regions of a RandomAccessFile read-write through FileChannel.map and unmaps them by
 * invoking the channel class's declared "unmap" method through reflection. Each successful map and
 * each successful unmap is passed to a monitor that is picked once, when the singleton is built.
 * With the FileMapping debug flag set, a synchronized tracker records the live regions per file
 * name, warns about repeated start positions and can report leftovers. Otherwise a no-op monitor
 * is used, so isMapped returns false and report does nothing. Callers must pass the same name to
 * map and unmap for the tracking to match up.
 */
package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class fMappedMemoryManager {
	public static final boolean DEBUG = fEnvironment.isDebugEnabled("FileMapping");
	
	private final MapMonitor myMonitor;
	
	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
	 * ensures only one instance is created even across threads.
	 */
	private static class MemoryManagerSingletonHelper {
		private static final fMappedMemoryManager INSTANCE = new fMappedMemoryManager();
	}
	
	public static fMappedMemoryManager getInstance() {
		return MemoryManagerSingletonHelper.INSTANCE;
	}
	
	
	/**
	 * DEBUG is static final, so the monitor choice is fixed for the life of the process.
	 */
	private fMappedMemoryManager() {
		if(DEBUG) {
			myMonitor = new DebugMapMonitorReporter();
		}else {
			myMonitor = new NullMapMonitor();
		}
	}
	
	public boolean isMapped(final String fileName) {
		return myMonitor.isMapped(fileName);
	}
	
	public void report(final String fileName) {
		myMonitor.report(fileName);
	}
	
	/**
	 * A null file or buffer returns with no effect. invoke is passed null as its target, so the
	 * declared unmap method must be static. If reflection fails, the error is logged and the
	 * monitor is not updated, so the region still counts as mapped.
	 */
	public void unmap(final String filename, final RandomAccessFile tFile, final MappedByteBuffer map) {
		if(tFile==null||map==null){
			return;
		}
		try {
			Method unmapMethod = tFile.getChannel().getClass().getDeclaredMethod("unmap", MappedByteBuffer.class);
			unmapMethod.setAccessible(true);
			unmapMethod.invoke(null, map);
			myMonitor.remove(filename, map);
		} catch (final Exception e) {
			if(fConstants.logger.canLog(fLogLevel.ERROR)){
				fConstants.logger.error(e);
			}
		}
	}
	
	public MappedByteBuffer map(final String name, final RandomAccessFile raf, final int length) {
		return map(name, raf, 0, length);
	}
	
	/**
	 * An IOException is logged as fatal and reported to the application. Any other exception is
	 * logged and reported by the outer catch. In both cases null is returned and nothing is
	 * recorded. Because length is an int, a region can be at most Integer.MAX_VALUE bytes.
	 */
	public MappedByteBuffer map(final String name, final RandomAccessFile raf, final long pos, final int length) {
		if(raf==null){
			return null;
		}
		
		MappedByteBuffer tMapped = null;

		try{
			try {
				tMapped = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, pos, length);
			} catch (final IOException e) {
				fConstants.logger.fatal(e);
				fBaseApplication.getApplication().fileOperationFailure("Unable to map file " + name + " Cause:" + e.getMessage());
			}
		}catch(final Exception e) {
			if (fConstants.logger.isErrorEnabled()) {
				fConstants.logger.error(e);
			}		
			fBaseApplication.getApplication().fileOperationFailure("Unable to map file " + name + " Cause:" + e.getMessage());
		}
		
		if (tMapped != null) {
			myMonitor.add(name, tMapped, pos);
		}
		return tMapped;
	}
	
	private interface MapMonitor {
		void add(String fileName, MappedByteBuffer map, long pos);
		
		void remove(String fileName, MappedByteBuffer map);
		
		boolean isMapped(String filename);
		
		void report(String fileName);
	}
	
	private final class MapPosContainer {
		final long pos;
		final MappedByteBuffer map;
		final Exception owner;
		
		/**
		 * owner captures the stack of the thread that made the mapping, so a later clash on the
		 * same position can show where the first mapping came from.
		 */
		MapPosContainer(final MappedByteBuffer map, final long pos){
			this.pos = pos;
			this.map = map;
			owner = new Exception(Thread.currentThread().getName()+"> Original Allocation");
			owner.fillInStackTrace();
			
		}
	}
	
	private final class DebugMapMonitorReporter implements MapMonitor {
		private final LinkedHashMap<String, List<MapPosContainer>> myMap;
		
		DebugMapMonitorReporter() {
			System.err.println("*****      Memory Mapped File Debugging Enabled     *****");
			System.err.println("***** Please ensure this is not a production system *****");
			fConstants.logger.log("*****      Memory Mapped File Debugging Enabled     *****");
			fConstants.logger.log("***** Please ensure this is not a production system *****");
			myMap = new LinkedHashMap<String,List<MapPosContainer>>();
		}

		@Override
		public synchronized void add(final String fileName, final MappedByteBuffer map, final long pos) {
			List<MapPosContainer> posList = myMap.get(fileName);
			if(posList==null) {
				posList = new ArrayList<MapPosContainer>();
				myMap.put(fileName, posList);
			}
			
			// Only an equal start position is flagged; ranges that overlap from different starts
			// pass unnoticed. For example, mapping pos 0 twice prints the new stack and the first
			// owner's stack, and still keeps both entries.
			for(final MapPosContainer c : posList) {
				if(pos==c.pos) {
					final Exception e = new Exception(Thread.currentThread().getName()+"> Overlapping sequence : "+fileName+" Pos:"+pos);
					e.fillInStackTrace();
					e.printStackTrace(System.err);
					c.owner.printStackTrace(System.err);
				}
			}
			
			posList.add(new MapPosContainer(map, pos));
			System.err.println(Thread.currentThread().getName()+"Mapping:"+fileName+" Pos:"+pos);
		}
		
		@Override
		public synchronized void remove(final String fileName, final MappedByteBuffer map) {
			final List<MapPosContainer> posList = myMap.get(fileName);
			if(posList==null) {
				return;
			}
			
			// Entries are matched by reference identity and only the first match is removed. An
			// empty list is dropped from the map, so isMapped then returns false.
			final Iterator<MapPosContainer> iter = posList.iterator();
			while(iter.hasNext() ) {
				final MapPosContainer c = iter.next();
				if(map==c.map) {
					iter.remove();
					break;
				}
			}
			if(posList.size()==0) {
				myMap.remove(fileName);
			}
		}
		
		@Override
		public synchronized boolean isMapped(final String filename) {
			final List<MapPosContainer> posList = myMap.get(filename);
			if(posList==null) {
				return false;
			}
			
			if(posList.size()==0) {
				return false;
			}
			
			return true;
		}
		
		@Override
		public synchronized void report(final String fileName) {
			final List<MapPosContainer> posList = myMap.get(fileName);
			if(posList == null) {
				return;
			}
			
			// Each remaining region is listed by its start position and written to both the logger
			// and stderr; a file with no entry produces no output.
			final StringBuilder buffer = new StringBuilder("File still has mapped memory regions: "+fileName+"\n");
			for(final MapPosContainer c : posList) {
				buffer.append("Buffer ID:").append(c.pos).append("\n");
			}
			fConstants.logger.error(buffer.toString());
			System.err.println(buffer.toString());
		}
	}
	
	private final class NullMapMonitor implements MapMonitor {
		
		@Override
		public void add(final String fileName, final MappedByteBuffer map, final long pos) {
			//No Operation
		}

		@Override
		public void remove(final String fileName, final MappedByteBuffer map) {
			//No Operation
			}

		@Override
		public boolean isMapped(final String filename) {
			return false;
		}

		@Override
		public void report(final String fileName) {
			//No Operation
			} 

	}
}
