package com.zalvavio.foundation.filters;

/**
 * Switches shared by the event rules.
 */
public final class fEventRuleConstants
{
    /**
     * When false, string comparisons, IN lists and LIKE patterns fold case on both sides.
     */
    public static boolean isCaseSenstive = true;
    /**
     * When true, numeric rules also accept string values and parse them as numbers.
     */
    public static boolean supportExtended = false;

    private fEventRuleConstants()
    {
    }
}
