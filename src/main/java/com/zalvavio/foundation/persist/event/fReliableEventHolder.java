/*
 * Wraps an event, taking its key from the event itself, and records the creation time in timer
 * ticks and the event's size when the holder is built; the position it reports is always zero.
 */
package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

public class fReliableEventHolder extends fBaseEventHolder
{
  public static final int SIZE_ESTIMATE = 32;
  protected int mySize;

  public int getSize()
  {
    return this.mySize;
  }
  public long getKey() {
    return this.anEvent.getKey();
  }
  public long getPos() {
    return 0L;
  }
  /**
   * anEvent must not be null, because its size is read here at once.
   */
  public fReliableEventHolder(fBaseEvent anEvent) {
    this.TIME = fTimer.getTicks();
    this.anEvent = anEvent;
    this.mySize = anEvent.getSize();
  }
}
