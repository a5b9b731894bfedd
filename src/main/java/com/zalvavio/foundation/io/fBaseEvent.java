/*
 * Defines what every event sent over a connection must provide: serialisation through
 * fExternalable, cloning and a priority, plus an id, a settable key, data and header dictionaries,
 * size and heap estimates, and persistence and time-to-live flags. Two methods take a
 * ReleaseIdentifiers, so an event can report whether it is supported for a given release and which
 * id to use there.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * Base interface for events written to and read from an fConnection.
 */
public interface fBaseEvent extends fExternalable, Cloneable, fPrioritized 
{

    public int getId();

    public long getKey();

    public void setKey(long p);

	public int getSize();

	public fEventDictionary getDictionary();

	public fEventDictionary getHeaderDictionary();

	public long getTTL();

	public boolean isPersistant();

	public fBaseEvent getClone();
    
    public void setDictionary(fEventDictionary d);
	
	public byte[] getData();

	public String getIndentifier();

	public void processLoopback();

	public boolean isSynchronous();

	public void resetCache();

	public long getHeapUsageEstimate();

	public boolean isFilterableEvent();

	public boolean isDeleted();

	public abstract boolean isSupported(ReleaseIdentifiers n4ReleaseId);

	public abstract int getId(ReleaseIdentifiers n4ReleaseId);
	
	public abstract boolean isProducerEvent();
}
