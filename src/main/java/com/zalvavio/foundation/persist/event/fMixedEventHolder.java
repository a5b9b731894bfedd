/*
 * Adds a TTL to a persistent event holder, and counts the holder as persistent only when its
 * position is not -1.
 */
package com.zalvavio.foundation.persist.event;

public class fMixedEventHolder extends fPersistentEventHolder
{
  public static final int SIZE_ESTIMATE = 56;
  protected long TTL;

  public long getTTL()
  {
    return this.TTL;
  }

  public void setTTL(long theTTL)
  {
    this.TTL = theTTL;
  }

  public boolean isPersistentEvent()
  {
    return getPos() != -1L;
  }
}
