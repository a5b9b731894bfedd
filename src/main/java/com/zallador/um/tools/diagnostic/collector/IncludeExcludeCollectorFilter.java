package com.zallador.um.tools.diagnostic.collector;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link CollectorFilter} implementation including/excluding collectors based on
 * sets of collectors to be included and excluded. It also filters out collectors
 * not enabled by default (based on their annotation), which are not explicitly included into the
 * set of collectors to be collected.
 */
public class IncludeExcludeCollectorFilter implements CollectorFilter {

    private Logger logger;
    private Set<String> included;
    private Set<String> excluded;
    private Set<String> matchedIncludes;
    private Set<String> matchedExcludes;

    /**
     * Constructs a new {@code IncludeExcludeCollectorFilter}.
     *
     * @param logger for the filter
     * @param included set of collector names to be included; can be {@code null}
     * @param excluded set of collector names to be excluded; can be {@code null}
     */
    public IncludeExcludeCollectorFilter(Logger logger, Set<String> included, Set<String> excluded) {
        if(logger == null) {
            throw new IllegalArgumentException("Logger must not be null");
        }
        this.logger = logger;
        this.included = included == null ? Collections.emptySet() : included;
        this.excluded = excluded == null ? Collections.emptySet() : excluded;
        this.matchedIncludes = new HashSet<>();
        this.matchedExcludes = new HashSet<>();
    }

    @Override
    public boolean accept(Collector collector) {
        String colName = collector.getName();
        //rule 1: accept if not excluded
        if(excluded.contains(colName)) {
            matchedExcludes.add(colName);

            logger.log(Level.INFO, "Excluding collector ''{0}'' ", colName);
            return false;
        }
        CollectorInfo ci = collector.getClass().getAnnotation(CollectorInfo.class);
        if(ci == null) {
            logger.log(Level.WARNING, "Cannot filter collector ''{0}'' as collector class ({1}) does not contain any {2} annotation", new String[]{collector.getName(), collector.getClass().getName(), CollectorInfo.class.getName()});
            return false;
        }
        //rule 2: if not enabled by default, it must be explicitly included
        if(included.contains(colName)) {
            matchedIncludes.add(colName);
            return true;
        }
        if(ci.enabledByDefault() == true) {
            return true;
        } else {
            logger.log(Level.FINER, "Excluding collector ''{0}'' - not included by default and not explicitly included", colName);
            return false;
        }
    }

    /**
     * Returns the set of collector names specified in include set
     * that do not have a corresponding collector.
     *
     * @return set of non-existent collectors specified in the included set
     */
    public Set<String> getUnusedIncludes() {
        Set<String> unmatchedIncludes = new HashSet<>(included);
        unmatchedIncludes.removeAll(matchedIncludes);
        return unmatchedIncludes;
    }

    /**
     * Returns the set of collector names specified in excluded set
     * that do not have a corresponding collector.
     *
     * @return set of non-existent collectors specified in the excluded set
     */
    public Set<String> getUnusedExcludes() {
        Set<String> unmatchedExcludes = new HashSet<>(excluded);
        unmatchedExcludes.removeAll(matchedExcludes);
        return unmatchedExcludes;
    }
}
