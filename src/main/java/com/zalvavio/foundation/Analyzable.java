package com.zalvavio.foundation;

/**
 * Implemented by store parts (index managers, consumer details) that can describe problems in their
 * own state, such as consumers that stopped reading, for diagnostics.
 */
public interface Analyzable
{
    /**
     * @return a description of anything abnormal found, or an empty string when nothing is
     */
    String analyze();
}
