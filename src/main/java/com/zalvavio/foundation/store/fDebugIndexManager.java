/*
 * Decorator that forwards index operations to a wrapped fEventIndexManager and composes a trace
 * message for each one. Most calls are bracketed with begin and complete access tracking from an
 * fThreadMethodAccessLogger. A tracked call runs beginAccess, then the delegate call and its trace
 * message in either order, with completeAccess in a finally block so the tracker is closed even
 * when the delegate throws. Trace messages go to debug, whose body is empty, so they produce no
 * output, but the message strings and the extra pending-index checks are still computed.
 * getFilter, getPurgeReadyList and analyze skip the access tracking.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fThreadMethodAccessLogger;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueDeserialize;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueueSerializer;
import com.zalvavio.foundation.store.index.ClearConsumerResult;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.util.List;

public class fDebugIndexManager extends fEventIndexManager
{
  /**
   * The wrapped implementation does all the real index work; the wrapper keeps no index state of
   * its own.
   */
  private final fEventIndexManager myManager;
  /**
   * Each wrapper instance owns its own tracker, and every tracked method calls beginAccess and
   * completeAccess on it exactly once.
   */
  private final fThreadMethodAccessLogger accessLogger = new fThreadMethodAccessLogger(); 


  /**
   * Passes the wrapped manager's store to the base constructor, so the inherited myStore is the
   * same fStore; anIM must be non-null because its field is read first.
   */
  public fDebugIndexManager(fEventIndexManager anIM)
  {
    super(anIM.myStore);

    myManager = anIM;
  }

  /**
   * Delegates instead of calling the base close, so the wrapped manager's close runs and the base
   * removal of this wrapper from the store does not.
   */
  public void close()
  {
    try
    {
      beginAccess();
      debug("close() -> " );
      myManager.close();
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * Same pattern as close: only the wrapped manager's destroy runs.
   */
  public void destroy()
  {
    try
    {
      beginAccess();
      debug("destroy() -> " );
      myManager.destroy();
    }
    finally
    {
      completeAccess();
    }
  }

  public String getName()
  {
    try
    {
      beginAccess();
      // The trace message calls the delegate's getName, and the return calls it again, so the
      // delegate is asked twice per call.
      debug("getName() -> " + myManager.getName());
      return myManager.getName();
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * A -1 result (the value of OUT_OF_RANGE) is traced as the consumer's window being full. Any
   * other result is checked against that consumer's pending index, which the code expects to
   * contain aEid after a successful allocation.
   */
  public long allocateEvent(String aApid, long aEid, boolean ignoreLimit)
  {
    try
    {
      beginAccess();
    long res = myManager.allocateEvent(aApid, aEid, ignoreLimit);
    debug("allocateEvent(" + aApid + "," + aEid + ") -> " + res);

    if (res == -1)
    {
      debug("Client has exhausted the window size, unable to allocate the event");
    }
    else
    {
      // This extra lookup runs on every successful allocation, even though its only effect is a
      // trace message.
      PrimitiveLongQueue index = myManager.getPendingIndex(aApid);
      if(!index.contains(aEid))
        debug("FAILED!!!!!  allocateEvent(" + aApid + "," + aEid + ") -> " + res + " Failed to allocate event : " + aEid);
    }
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public int acknowledgeEvent(String aApid, long aEid)
  {
    try
    {
      beginAccess();
    int res = myManager.acknowledgeEvent(aApid, aEid);
    debug("acknowledgeEvent(" + aApid + "," + aEid + ") -> " + res);
    // After acknowledgement, the code expects the event to be gone from the consumer's pending
    // queue; if the event is still there, that is traced as a failure.
    PrimitiveLongQueue index = myManager.getPendingIndex(aApid);
    if(index.contains(aEid))
      debug("FAILED!!!!!  acknowledgeEvent(" + aApid + "," + aEid + ") -> " + res + " Failed to acknowledge event : " + aEid);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }
  
  /**
   * aEventIDs must be non-null, because its length is read after the delegate returns.
   */
  public int acknowledgeEvents(String aConsumerId, long[] aEventIDs)
  {
    try
    {
      beginAccess();
      int res = myManager.acknowledgeEvents(aConsumerId, aEventIDs);
      StringBuilder sb;
      // A result different from the number of ids switches to a header saying some ids were not
      // allocated to the consumer. For example, ids [5,6,7] with result 2 give "Events not
      // allocated to connection acknowledgeEvents(c,3 [5,6,7,]) -> 2".
      if(res!=aEventIDs.length)
        sb = new StringBuilder("Events not allocated to connection acknowledgeEvents(").append(aConsumerId).append(",").append(aEventIDs.length).append(" [");
      else
        sb = new StringBuilder("acknowledgeEvent(").append(aConsumerId).append(",[");
      // Every id is listed with a trailing comma, including the last one.
      for(int i=0; i<aEventIDs.length; i++)
      {
        sb.append(aEventIDs[i]).append(",");
      }
      sb.append("]) -> ").append(res);
      debug(sb.toString());
      return res;
    }
    finally
    {
      completeAccess();
    }
  }


  public int acknowledgeUpToEvent(String aApid, long aEid)
  {
    try
    {
      beginAccess();
    int res = myManager.acknowledgeUpToEvent(aApid, aEid);
    // The trace records the consumer and the result but not aEid.
    debug("acknowledgeUpToEvent(" + aApid + ") -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public boolean atMaxPending(String aApid)
  {
    try
    {
      beginAccess();
    boolean res = myManager.atMaxPending(aApid);
    debug("atMaxPending(" + aApid + ") -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getEventDepth()
  {
    try
    {
      beginAccess();
    long res = myManager.getEventDepth();
    debug("getEventDepth() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getUnAcknowledgeDepth()
  {
    try
    {
      beginAccess();
    long res = myManager.getUnAcknowledgeDepth();
    debug("getUnAcknowledgeDepth() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getUnAcknowledgeDepth(String aApid)
  {
    try
    {
      beginAccess();
    long res = myManager.getUnAcknowledgeDepth(aApid);
    debug("getUnAcknowledgeDepth(" + aApid + ") -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getLastAck()
  {
    try
    {
      beginAccess();
    long res = myManager.getLastAck();
    debug("getLastAck() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long get(String aApid, long aEid)
  {
    try
    {
      beginAccess();
    long res = myManager.get(aApid, aEid);
    debug("get(" + aApid + "," + aEid + ") -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public String getConsumerIdByEID(long eid, List<String> cons)
  {
    try
    {
      beginAccess();
      // The candidate list is passed through unchanged, and a null result is returned as is.
      String res = myManager.getConsumerIdByEID(eid, cons);
      debug("getConsumerIdByEID() -> " + res);
      return res;
    }
    finally
    {
      completeAccess();
    }

  }

  public long getNextAvailable()
  {
    try
    {
      beginAccess();
    long res = myManager.getNextAvailable();
    debug("getNextAvailable() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public int rollback(String aApid)
  {
    try
    {
      beginAccess();
    int res  =myManager.rollback(aApid);
    debug("rollback(" + aApid + ") -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public int rollbackEvent(String aApid, long aEid)
  {
    try
    {
      beginAccess();
    int _rolledBackEvents = myManager.rollbackEvent(aApid, aEid);
    debug("rollbackEvent(" + aApid + "," + aEid + ") -> " + _rolledBackEvents);
    return _rolledBackEvents;
    }
    finally
    {
      completeAccess();
    }
  }
  
  /**
   * The trace lists every id with a trailing comma; for example, ids {4,9} rolled back as 2 give
   * "rollbackEvents(c,[4,9,]) -> 2".
   */
  public int rollbackEvents(String aApid, long[] aEid)
  {
    try
    {
      beginAccess();
      int _rolledbackEvents = myManager.rollbackEvents(aApid, aEid);
      StringBuilder sb = new StringBuilder("rollbackEvents(").append(aApid).append(",[");
      for(long i : aEid)
      {
        sb.append(i).append(",");
      }
      sb.append("]) -> ").append(_rolledbackEvents);
      debug(sb.toString());
      return _rolledbackEvents;
    }
    finally
    {
      completeAccess();
    }
  }

  public int rollbackEventsStartingFrom(String aApid, long startFrom)
  {
    try
    {
      beginAccess();
      int _rolledbackEvents = myManager.rollbackEventsStartingFrom(aApid, startFrom);
      // The trace labels this call "startEid" and shows the consumer and the start id with the
      // count returned.
      debug("startEid(" + aApid + "," + startFrom + ") -> " + _rolledbackEvents);
      return _rolledbackEvents;
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * The result is read without a null check, so this overload expects the delegate to return a
   * non-null ClearConsumerResult.
   */
  public ClearConsumerResult clearConsumer(String aApid, boolean full)
  {
    try
    {
      beginAccess();
      ClearConsumerResult re = myManager.clearConsumer(aApid, full);
      long[] rollbackAry = re.getEids();
      StringBuilder sb = new StringBuilder("clearConsumer(").append(aApid).append(", ").append(full).append(") -> [");
      // A null or empty eid array is traced as empty brackets, as in "clearConsumer(c, true) ->
      // []".
      if(rollbackAry!=null && rollbackAry.length>0)
      {
        for (int i = 0; i < rollbackAry.length; i++)
        {
          sb.append(rollbackAry[i]).append(",");
        }
      }
      sb.append("]");
      debug(sb.toString());
      return re;
    }
    finally
    {
      completeAccess();
    }
  }

  public ClearConsumerResult clearMasterRealmConsumer()
  {
    try
    {
      beginAccess();
      ClearConsumerResult re = myManager.clearMasterRealmConsumer();
      // A null result skips tracing and is returned to the caller unchanged.
      if(re!=null)
      {
        long[] rollbackAry = re.getEids();
        StringBuilder sb = new StringBuilder("clearMasterRealmConsumer() -> [");
        if(rollbackAry!=null && rollbackAry.length>0)
        {
          for (int i = 0; i < rollbackAry.length; i++)
          {
            sb.append(rollbackAry[i]).append(",");
          }
        }
        sb.append("]");
        debug(sb.toString());
      }
      return re;
    }
    finally
    {
      completeAccess();
    }
  }
  
  public ClearConsumerResult clearConsumer(String aApid)
  {
    try
    {
      beginAccess();
    ClearConsumerResult re = myManager.clearConsumer(aApid);
    if(re!=null)
    {
      long[] rollbackAry = re.getEids();
      // Unlike the two-argument overload, this trace includes the result's type before the list of
      // rolled-back ids.
      String st = "clearConsumer(" + aApid + ") -> " + re.getType() + ": [";
      if(rollbackAry!=null && rollbackAry.length>0)
      {
        for (int i = 0; i < rollbackAry.length; i++)
        {
          st += rollbackAry[i] + ",";
        }
      }
      st += "]";
      debug(st);
    }
    return re;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getLength()
  {
    try
    {
      beginAccess();
    long res = myManager.getLength();
    debug("getLength() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getRedeliveryCount(long aEventId)
  {
    try
    {
      beginAccess();
    long _redeliveryCount = myManager.getRedeliveryCount(aEventId);
    debug("getRedeliveryCount(" + aEventId + ") -> " + _redeliveryCount);
    return _redeliveryCount;
    }
    finally
    {
      completeAccess();
    }
  }

  public boolean hasOutstandingEvent(long aEventId)
  {
    try
    {
      beginAccess();
    boolean _outstandingEvent = myManager.hasOutstandingEvent(aEventId);
    debug("hasOutstandingEvent(" + aEventId + ") -> " + _outstandingEvent);
    return _outstandingEvent;
    }
    finally
    {
      completeAccess();
    }
  }

  public boolean isEmpty()
  {
    try
    {
      beginAccess();
    boolean res = myManager.isEmpty();
    debug("isEmpty() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long[] getPendingEidSequence(String aApid, long startEid, boolean ignoreLimit)
  {
    try
    {
      beginAccess();
    // The trace shows neither the arguments nor the sequence; the returned array is passed back as
    // is.
    long[] res = myManager.getPendingEidSequence(aApid, startEid, ignoreLimit);
    debug("getPendingEidSequence() -> ");
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getFirstKey()
  {
    try
    {
      beginAccess();
    long res = myManager.getFirstKey();
    debug("getFirstKey() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getLastKey()
  {
    try
    {
      beginAccess();
    long res = myManager.getLastKey();
    debug("getLastKey() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public void clearAll()
  {
    try
    {
      beginAccess();
    myManager.clearAll();
    debug("clearAll()");
    }
    finally
    {
      completeAccess();
    }
  }

  public void clearAll(boolean flush)
  {
    try
    {
      beginAccess();
    myManager.clearAll(flush);
    debug("clearAll(" + flush + ")");
    }
    finally
    {
      completeAccess();
    }
  }

  public boolean remove(long eid)
  {
    try
    {
      beginAccess();
    boolean res = myManager.remove(eid);
    debug("remove() -> " + res);
    return res;
    }
    finally
    {
      completeAccess();
    }
  }

  public fStoreIndexStatus getStatus()
  {
    try
    {
      beginAccess();
    // The trace is composed before the delegate call, so it appears even if getStatus throws.
    debug("getStatus()");
    return myManager.getStatus();
    }
    finally
    {
      completeAccess();
    }
  }

  public void register(String aApid, boolean transientReplay, int maxPending, boolean ignoreLimit)
  {
    try
    {
      beginAccess();
    // The trace leaves out ignoreLimit, which is still passed to the delegate.
    debug("register(" + aApid + "," + transientReplay + "," + maxPending + ")");
    myManager.register(aApid, transientReplay, maxPending, ignoreLimit);
    }
    finally
    {
      completeAccess();
    }
  }

  public void eventAdded(long eid, boolean consumeEvent)
  {
    try
    {
      beginAccess();
    // The delegate runs first, so the trace only follows a call that did not throw.
    myManager.eventAdded(eid, consumeEvent);
    debug("eventAdded(" + eid + ", " + consumeEvent + ")");
    }
    finally
    {
      completeAccess();
    }
  }

  public void eventDeleted(long eid)
  {
    try
    {
      beginAccess();
    myManager.eventDeleted(eid);
    debug("eventDeleted(" + eid + ")");
    }
    finally
    {
      completeAccess();
    }
  }

  public int getFreeEventSize(String aApid)
  {
    try
    {
      beginAccess();
    int _events = myManager.getFreeEventSize(aApid);
    debug("getFreeEventSize(" + aApid + ") -> " + _events);
    return _events;
    }
    finally
    {
      completeAccess();
    }
  }

  public long getNextAfter(long aEid)
  {
    try
    {
      beginAccess();
    long next = myManager.getNextAfter(aEid);
    debug("getNextAfter(" + aEid + ") -> " + next);
    return next;
    }
    finally
    {
      completeAccess();
    }
  }

  public void clear(long fromEid, long toEid)
  {
    try
    {
      beginAccess();
    // The range is passed through unchanged; the trace records only the bounds.
    myManager.clear(fromEid, toEid);
    debug("clear(" + fromEid + "," + toEid + ")");
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public ConsumerDetails getConsumerDetails(String applicationID)
  {
    try
    {
      beginAccess();
      debug("getConsumerDetails(" + applicationID + ")" );
      return myManager.getConsumerDetails(applicationID);
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public int acknowledge(String aApid)
  {
    try
    {
      beginAccess();
      int _result = myManager.acknowledge(aApid);
      debug("acknowledge("+aApid+") -> "+_result);
      return _result;
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public void acknowledgeEvent(long aEventId)
  {
    try
    {
      beginAccess();
      // This overload identifies the event by id alone and returns nothing, so only the id is
      // traced.
      debug("acknowledgeEvent("+aEventId+")");

      myManager.acknowledgeEvent(aEventId);
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public void rollbackEvent(long aEventId)
  {
    try
    {
      beginAccess();
      debug("rollbackEvent("+aEventId+")");
      
      myManager.rollbackEvent(aEventId);
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public PrimitiveLongQueue getPendingIndex(String aApid)
  {
    try
    {
      beginAccess();
      debug("getPendingIndex("+aApid+")");
      return myManager.getPendingIndex(aApid);
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public void rollbackAllEvents()
  {
    try
    {
      beginAccess();
      debug("rollbackAllEvents()");
      myManager.rollbackAllEvents();
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * Returns the delegate's filter directly, with no access tracking.
   */
  @Override
  public fFilter getFilter() {
    return myManager.getFilter();
  }

  @Override
  public void setFilter(fFilter aFilter) {
    try
    {
      beginAccess();
      // A null filter is traced as an empty string, which keeps toString from being called on
      // null.
      debug("setFilter(" + (aFilter!=null?aFilter.toString():"") + ")"  );
      myManager.setFilter(aFilter);
    }
    finally
    {
      completeAccess();
    }
  }
  
  /**
   * Exceptions from the serializer propagate to the caller after completeAccess runs; on success,
   * the delegate's toString is traced as a snapshot of its state.
   */
  @Override
  public void clusterRecoveryWrite(PrimitiveLongQueueSerializer serializer) throws Exception
  {
    try
    {
      beginAccess();
      myManager.clusterRecoveryWrite(serializer);
      debug(myManager.toString());
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * Mirrors clusterRecoveryWrite: the delegate reads from the deserializer, then its toString is
   * traced.
   */
  @Override
  public void clusterRecoveryRead(PrimitiveLongQueueDeserialize deserializer) throws Exception
  {
    try
    {
      beginAccess();
      myManager.clusterRecoveryRead(deserializer);
      debug(myManager.toString());
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public void rebuildVolatileList(final String byClientId) 
  {
    try
    {
      beginAccess();
      // Traces the client id and then the delegate's full state after the rebuild.
      myManager.rebuildVolatileList(byClientId);
      debug("rebuildVolatileList("+byClientId+")");
      debug(myManager.toString());
    }
    finally
    {
      completeAccess();
    }
    
  }
  
  @Override
  public void pause() 
  {
    try
    {
      beginAccess();
      myManager.pause();
      debug("pause");
    }
    finally
    {
      completeAccess();
    }
  }

  @Override
  public void resume() 
  {
    try
    {
      beginAccess();
      myManager.resume();
      debug("resume");
    }
    finally
    {
      completeAccess();
    }
  }

  /**
   * Returns the delegate's purge-ready queue directly, with no access tracking.
   */
  @Override
  public PrimitiveLongQueue getPurgeReadyList() 
  {
    return myManager.getPurgeReadyList();
  }

  /**
   * A thin pass-through to the tracker, called as the first statement of each tracked method.
   */
  private void beginAccess()
  {
    accessLogger.beginAccess();
  }

  private void completeAccess()
  {
    accessLogger.completeAccess();
  }

  /**
   * Returns null and does not consult the wrapped manager.
   */
  @Override
  public String analyze() 
  {
    return null;
  }
  
  /**
   * Dummy function to disable debug output
   */
  private void debug( String aString ){}

}
