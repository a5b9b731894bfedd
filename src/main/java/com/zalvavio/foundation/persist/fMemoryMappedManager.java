/*
 * Concrete mapped manager whose pages come from a window file allocator and whose events are
 * written through a mapped output stream. Both constructors pass their settings straight to the
 * base constructor, which calls the two factory methods below. It reports memory support and no
 * disk support.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.system.memory.MappedOutputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;
import com.zalvavio.foundation.system.memory.fMemoryPageWindowFileAllocator;

import java.io.IOException;

/**
 * Mapped manager that stores its events in memory mapped pages allocated through a
 * window file allocator. It supports memory storage but not disk storage.
 */
public class fMemoryMappedManager extends fMappedManager
{

	/**
	 * Reads each constructor setting from the store attributes.
	 */
	public fMemoryMappedManager(fStoreAttributes attributes) throws Exception 
	{
		super(attributes.getFileName(), attributes.getEventFactory(),
		      attributes.getIndexManagement(), attributes.getInitialID(),
		      attributes.getTtl(), attributes.getCapacity(),
		      attributes.getPageSize(), attributes.getInitialAllocation());
	}

	public fMemoryMappedManager(String fileName, fBaseEventFactory anEventFactory, fIndexManagement indexManagement, long lastEID, long ttl, long capacity, int pageSize, int initialAllocation) throws Exception
	{
		super(fileName, anEventFactory, indexManagement, lastEID, ttl, capacity, pageSize, initialAllocation);
	}

	@Override
	public fMemoryAllocator createAllocator(String fileName, int pageSize,int initialAllocation) throws Exception 
	{
		// The third argument is pageSize * 100, for example 409,600 for 4,096-byte pages.
		return new fMemoryPageWindowFileAllocator(fileName,pageSize,pageSize * 100, initialAllocation);
	}

	@Override
	public PagedOutputStream createOutputStream(fMemoryPageManager mgr) throws IOException 
	{
		return new MappedOutputStream(mgr);
	}
	
	public boolean supportMemory() 
	{
		return true;
	}
	
	public boolean supportDisk() 
	{
		return false;
	}
}
