package com.zalvavio.foundation.logger;

/**
 * Hands out fLogging instances.
 */
public final class fLoggingFactory
{
    /**
     * System property naming an fLogging class with a public (String name) constructor, such as
     * com.zallador.um.extensions.logger.log4j2.Log4J2Adapter or
     * com.zallador.um.extensions.logger.logback.LogbackAdapter. Unset, the default logger is used.
     */
    public static final String LOGGER_ADAPTER_CLASS = "com.zallador.um.log.LoggerAdapterClass";

    private fLoggingFactory()
    {
    }

    /**
     * Returns an instance of the class named by the LOGGER_ADAPTER_CLASS property for the given
     * name or, when the property is unset or the class cannot be created, a logger over the
     * process-wide default fLogger, which writes to System.out or to the file named by the LOGFILE
     * property. fLogger has one output and one level per process, so every name gets that same
     * logger: redirecting one (fLoggerUtils.redirectLogger) redirects the foundation's own output
     * (fConstants.logger) too, which is how com.zallador.um's Logger takes over the foundation's
     * messages.
     *
     * @param name the logger's name, meaningful only to framework-backed loggers
     */
    public static fLogging getLogger(String name)
    {
        String adapterClass = System.getProperty(LOGGER_ADAPTER_CLASS);
        if (adapterClass != null)
        {
            try
            {
                return (fLogging) Class.forName(adapterClass).getConstructor(String.class).newInstance(name);
            }
            catch (Throwable e)
            {
                fLogger.getLog().report(fLogger.sWarn, "Failed to create logger adapter " + adapterClass + " for "
                    + name + ", using the default logger", e);
            }
        }
        return new fLoggerAdapter(fLogger.getLog());
    }
}
