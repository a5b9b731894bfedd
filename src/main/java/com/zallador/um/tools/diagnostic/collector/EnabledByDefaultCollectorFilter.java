package com.zallador.um.tools.diagnostic.collector;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link CollectorFilter} implementation including just enabled-by-default collectors or just
 * non-enabled-by-default collectors (based on the enabledByDefaultValue attribute).
 */
public class EnabledByDefaultCollectorFilter implements CollectorFilter {

    private boolean enabledByDefaultValue;
    private Logger logger;

    /**
     * Constructs a new {@link EnabledByDefaultCollectorFilter}.
     *
     * @param logger for the filter
     * @param enabledByDefaultValue collector is accepted iff the collector uses the same
     *                              value of {@link CollectorInfo#enabledByDefault()} as parameter
     *                              specified by this argument
     */
    public EnabledByDefaultCollectorFilter(Logger logger, boolean enabledByDefaultValue) {
        if(logger == null) {
            throw new IllegalArgumentException("Logger must not be null");
        }
        this.logger = logger;
        this.enabledByDefaultValue = enabledByDefaultValue;
    }

    @Override
    public boolean accept(Collector collector) {
        CollectorInfo ci = collector.getClass().getAnnotation(CollectorInfo.class);
        if(ci == null) {
            logger.log(Level.WARNING, "Cannot filter collector {0} as collector class ({1}) does not contain any {2} annotation", new String[]{collector.getName(), collector.getClass().getName(), CollectorInfo.class.getName()});
            return false;
        }
        return ci.enabledByDefault() == enabledByDefaultValue;
    }
}
