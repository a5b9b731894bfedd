package com.zalvavio.foundation.base;

/**
 * Time source of the foundation library.
 * <p>
 * Ticks are milliseconds of a monotonic clock (System.nanoTime), anchored so that the first tick
 * value equals the wall clock when this class was loaded. Differences between ticks are therefore
 * elapsed milliseconds, unaffected by changes to the system clock, and tick values are always
 * positive. Times kept in ticks are converted to and from wall clock milliseconds (for example when
 * written to or read from a store file) with {@link #convertTickToMillis(long)} and
 * {@link #convertMillisToTick(long)}, which use the current offset between the two clocks.
 * </p>
 */
public final class fTimer {

    private static final long sBaseNanos = System.nanoTime();
    private static final long sBaseMillis = System.currentTimeMillis();

    private fTimer() {
    }

    /**
     * @return the current tick, in ms
     */
    public static long getTicks() {
        return sBaseMillis + (System.nanoTime() - sBaseNanos) / 1000000L;
    }

    /**
     * @return the wall clock time in ms since the epoch
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return the monotonic clock in ns, only meaningful as a difference
     */
    public static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Converts a tick value to the wall clock time at which that tick was (or will be) reached.
     * @param tick a value on the {@link #getTicks()} scale
     * @return the matching wall clock time in ms since the epoch
     */
    public static long convertTickToMillis(long tick) {
        return tick + (System.currentTimeMillis() - getTicks());
    }

    /**
     * Converts a wall clock time to the tick value reached (or to be reached) at that time.
     * @param millis wall clock time in ms since the epoch
     * @return the matching value on the {@link #getTicks()} scale
     */
    public static long convertMillisToTick(long millis) {
        return millis - (System.currentTimeMillis() - getTicks());
    }
}
