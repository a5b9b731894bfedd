/*
 * Holds an event together with its storage position, key, size and the timer tick at which the
 * event was cached. Setting an event records the current tick as the cache time, and clearing the
 * event resets that time to zero.
 */
package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

public class fPersistentEventHolder extends fBaseEventHolder
{
  public static final int SIZE_ESTIMATE = 56;
  protected long POS;
  protected long KEY;
  protected int SIZE;
  protected long cacheTime;

  public void setKey(long aKey)
  {
    this.KEY = aKey;
  }

  public long getKey() {
    return this.KEY;
  }
  public long getPos() {
    return this.POS;
  }
  public void setPos(long aPos) {
    this.POS = aPos;
  }
  public int getSize() {
    return this.SIZE;
  }

  public void setSize(int size)
  {
    this.SIZE = size;
  }

  public long getCacheTime()
  {
    return this.cacheTime;
  }

  public void setCacheTime(long ticks)
  {
    this.cacheTime = ticks;
  }

  public fPersistentEventHolder()
  {
  }

  public void setEvent(fBaseEvent e) {
    super.setEvent(e);
    // A null event leaves cacheTime at zero; any other event stamps the current timer ticks, so
    // the time is refreshed on each set.
    if (e == null)
      this.cacheTime = 0L;
    else
      this.cacheTime = fTimer.getTicks();
  }
}
