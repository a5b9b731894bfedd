/*
 * Groups mixed event holders by TTL into buckets of a fixed width, keyed by a rounded bucket id in
 * a hash map, with each bucket mapping event key to holder. add and remove must derive the same
 * bucket id from the holder's TTL. maintainStore derives a bucket id from the current timer ticks,
 * so TTL acts as an expiry tick. Every bucket before that id is handed to the store's purgeEvents
 * and its keys are reported back. The result is a schedule time while unexpired buckets remain,
 * and -1 otherwise.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.fMixedEventManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class fMixedEventTTLManager
{
  private fMixedEventManager myStore;
  /**
   * Outer map from bucket id to bucket; each bucket in turn maps event key to holder.
   */
  private final Long2ObjectOpenAddressingHashMap<fMixedBucket> myEventList;
  private int myBucketSize;

  public fMixedEventTTLManager(fMixedEventManager m)
  {
    // The default bucket width is 5000, in the same units as the TTL and the timer ticks.
    this(m, 5000);
  }

  public fMixedEventTTLManager(fMixedEventManager m, int bucketSize)
  {
    this.myStore = m;
    this.myBucketSize = bucketSize;
    this.myEventList = new Long2ObjectOpenAddressingHashMap<fMixedBucket>();
  }

  public void add(fMixedEventHolder holder)
  {
    // Holders with TTL zero are never bucketed, so maintainStore never purges them.
    if (holder.getTTL() == 0L)
      return;

    // Rounds to the nearest bucket: with width 5000, TTL 12,400 gives (12,400 + 2,500) / 5000 = 2,
    // while TTL 12,600 gives 15,100 / 5000 = 3.
    long myBucketId = (holder.getTTL() + this.myBucketSize / 2) / this.myBucketSize;
    fMixedBucket mixedBucket = this.myEventList.get(myBucketId);
    if (mixedBucket == null)
    {
      mixedBucket = new fMixedBucket(myBucketId);
      try
      {
        this.myEventList.put(myBucketId, mixedBucket);
      }
      catch (Exception e)
      {
      }
    }
    mixedBucket.add(holder);
  }

  public void remove(fMixedEventHolder holder)
  {
    if (holder.getTTL() == 0L)
      return;

    // This repeats the formula from add, so the holder's TTL must not change between add and
    // remove, or the lookup lands in the wrong bucket and the holder stays tracked.
    long myBucketId = (holder.getTTL() + this.myBucketSize / 2) / this.myBucketSize;
    fMixedBucket mixedBucket = this.myEventList.get(myBucketId);
    if (mixedBucket != null)
    {
      try
      {
        mixedBucket.remove(holder);
        // An emptied bucket is dropped from the outer map, so it no longer counts as a live bucket
        // in maintainStore.
        if (mixedBucket.empty())
          this.myEventList.remove(myBucketId);
      }
      catch (Exception e)
      {
      }
    }
  }

   /**
    * Purges every bucket whose id lies before the current tick's bucket and appends each purged
    * key to purgedKeys. It returns -1 when nothing is tracked or when every bucket has expired,
    * and Constants.sMyMinScheduleTime when at least one bucket is still live.
    */
   public long maintainStore(List<Long> purgedKeys)
   {
     if (this.myEventList.size() == 0)
       return -1L;
     fMixedBucket minBucket = null;
     long currentBucketId = (fTimer.getTicks() + this.myBucketSize / 2) / this.myBucketSize;
     Iterator<fMixedBucket>it = this.myEventList.iterator();
     // Expired buckets are gathered first and purged after the loop, because removeAll deletes its
     // bucket from myEventList, which must not change while it is being iterated.
     List<fMixedBucket> expired = new ArrayList<fMixedBucket>();

     while (it.hasNext())
     {
       fMixedBucket b = it.next();
       // The bucket matching the current tick is still live: with width 5000 at tick 12,400 the
       // current id is 2, so only buckets with ids 0 and 1 are purged.
       if (b.myBucketId < currentBucketId)
         expired.add(b);
       else if (minBucket == null)
         minBucket = b;
       else if (minBucket.myBucketId > b.myBucketId) {
         minBucket = b;
       }
     }
     for (fMixedBucket b : expired)
       b.removeAll(purgedKeys);
     if (minBucket != null) {
       return Constants.sMyMinScheduleTime;
     }
     return -1L;
   }

  public class fMixedBucket
  {
    private final Long2ObjectOpenAddressingHashMap<fMixedEventHolder> myList;
    private long myBucketId;

    public fMixedBucket(long bucketId)
    {
      this.myList = new Long2ObjectOpenAddressingHashMap<fMixedEventHolder>();
      this.myBucketId = bucketId;
    }

    public void add(fMixedEventHolder e) {
      try {
        this.myList.put(e.getKey(), e);
      }
      catch (Exception exception)
      {
      }
    }

    public void remove(fMixedEventHolder e) {
      this.myList.remove(e.getKey());
    }

    public void removeAll(List<Long> purgedKeys) {
      Iterator<fMixedEventHolder> it = this.myList.iterator();
      while (it.hasNext()) {
        fMixedEventHolder holder = it.next();
        // Each holder goes to the store's purgeEvents before its key is added to purgedKeys.
        fMixedEventTTLManager.this.myStore.purgeEvents(holder);
        purgedKeys.add(holder.getKey());
      }
      this.myList.clear();
      if (empty())
        fMixedEventTTLManager.this.myEventList.remove(this.myBucketId);
    }

    public boolean empty()
    {
      return this.myList.size() == 0;
    }
  }
}
