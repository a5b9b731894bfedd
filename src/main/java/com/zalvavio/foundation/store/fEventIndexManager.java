/*
 * Abstract contract for an index over stored event ids. It covers allocation of events to
 * consumers, acknowledgement, rollback, clearing, position queries, filtering, pausing and cluster
 * recovery through serializer and deserializer streams. Every implementation is bound to one
 * fStore passed to the protected constructor, and the default close and destroy detach the manager
 * from that store. fDebugIndexManager is an implementation that wraps another one and forwards
 * each call to it.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.Analyzable;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.store.index.ClearConsumerResult;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.util.List;

public abstract class fEventIndexManager implements Closeable, Analyzable
{
  /**
   * The value -1; allocateEvent callers treat a -1 result as no allocation.
   */
  public static final long OUT_OF_RANGE = -1;

  /**
   * Set once in the constructor and visible within the package, so a wrapping manager can reuse
   * another manager's store.
   */
  protected final fStore myStore;

  @Override
  public void close()
  {
    // Detaches this manager from its store; subclasses that override close without calling super
    // skip this step.
    myStore.remove(this);
  }

  /**
   * Same effect as close here; subclasses may give it different behaviour.
   */
  public void destroy()
  {
    myStore.remove(this);
  }

  public abstract String getName();

  /**
   * Returns -1 when the consumer has no room; on success the event id is expected to appear in
   * getPendingIndex for aApid.
   */
  public abstract long allocateEvent( String aApid, long aEid, boolean ignoreLimit );

  public abstract int acknowledge( String aApid );

  /**
   * On success the event id is expected to be gone from the consumer's pending index.
   */
  public abstract int acknowledgeEvent( String aApid, long aEid );
  
  /**
   * Returns a count that callers compare with the array length to detect ids that were not
   * allocated to the consumer.
   */
  public abstract int acknowledgeEvents(String aApid, long[] aEventIDs );

  public abstract int acknowledgeUpToEvent( String aApid, long aEid );

  public abstract boolean atMaxPending( String aApid );

  public abstract long getEventDepth();

  public abstract long getUnAcknowledgeDepth();

  public abstract long getUnAcknowledgeDepth( String aApid );

  public abstract long getLastAck();

  public abstract long get( String aKey, long aEid );

  public abstract String getConsumerIdByEID( long eventId, List<String> sids );

  public abstract long getNextAvailable();

  public abstract int rollback( String aApid );

  public abstract int rollbackEvent( String aApid, long aEid );
  
  public abstract int rollbackEvents( String aApid, long[] aEid );
  
  public abstract int rollbackEventsStartingFrom( String aApid, long startAt );

  public abstract ClearConsumerResult clearConsumer( String aApid, boolean full);
  
  public abstract ClearConsumerResult clearMasterRealmConsumer();
  
  public abstract ClearConsumerResult clearConsumer( String aApid );

  public abstract long getLength();

  public abstract boolean hasOutstandingEvent( long aEventId );

  public abstract boolean isEmpty();

  public abstract long[] getPendingEidSequence( String aApid, long startEid, boolean ignoreLimit );

  public abstract long getFirstKey();

  public abstract long getLastKey();

  public abstract void clearAll();

  public abstract void clearAll( boolean flush );

  public abstract boolean remove(long eventId);

  public abstract fStoreIndexStatus getStatus();
  
  public abstract void register( String aApid, boolean transientReplay, int maxPending, boolean ignoreLimit );

  public abstract void eventAdded( long aEid, boolean consumeEvent );

  public abstract void eventDeleted( long aEid );

  public abstract int getFreeEventSize( String aApid );

  public abstract long getNextAfter( long aEid );

  public abstract void clear( long fromEid, long toEid );

  /**
   * The store given here is the one close and destroy remove this manager from.
   */
  protected fEventIndexManager( fStore aStore )
  {
    super();

    myStore = aStore;
  }

  public abstract ConsumerDetails getConsumerDetails(String applicationID);
  public abstract void acknowledgeEvent(long aEventId);

  public abstract void rollbackEvent(long aEventId);

  /**
   * Returns the per-consumer queue that the allocation and acknowledgement checks in the debug
   * wrapper inspect.
   */
  public abstract PrimitiveLongQueue getPendingIndex(String aApid);

  public abstract void rollbackAllEvents();

  public abstract void setFilter( fFilter aFilter );

  public abstract fFilter getFilter();

  public abstract long getRedeliveryCount( long aEventId );
  
  public abstract void rebuildVolatileList( final String byClientId );
  
  public abstract void pause();
  
  public abstract void resume();
  
  public abstract void clusterRecoveryWrite(PrimitiveLongQueueSerializer aWriter) throws Exception;
  
  public abstract void clusterRecoveryRead(PrimitiveLongQueueDeserialize aReader) throws Exception;
  
  public abstract PrimitiveLongQueue getPurgeReadyList();
}
