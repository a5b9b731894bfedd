package com.zalvavio.foundation.memory;

/**
 * Base of the caches that recycle buffers of one kind: allocate takes a buffer from the cache
 * (counted as a hit) or creates a new one (counted as a miss), deallocate returns it to the cache.
 *
 * @param <T> the buffer type
 */
public abstract class fCacheController<T> {

    /** Allocations served from the cache. */
    protected long hit;
    /** Allocations that had to create a new buffer. */
    protected long miss;

    public abstract T allocate(int bufSize);

    public abstract void deallocate(T buffer);

    /**
     * @return the number of bytes held by the cache
     */
    public abstract long usage();

    public abstract void clear();

    public abstract void close();
}
