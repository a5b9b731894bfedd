package com.zalvavio.foundation.memory;

/**
 * Registered with {@link fMemoryManager}, which calls update after each of its monitor runs
 * (event 0) and when memory ran out (event 1).
 */
interface fMemoryTrigger {

    void update(Long event);
}
