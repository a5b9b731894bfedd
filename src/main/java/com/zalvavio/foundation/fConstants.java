package com.zalvavio.foundation;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Constants shared by the whole foundation library.
 */
public final class fConstants
{
    /**
     * The logger every foundation class reports through; usable as soon as this class is loaded.
     */
    public static final fLogging logger = fLoggingFactory.getLogger("com.zalvavio.foundation");

    private fConstants()
    {
    }
}
