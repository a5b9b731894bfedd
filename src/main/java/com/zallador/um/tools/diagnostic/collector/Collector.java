package com.zallador.um.tools.diagnostic.collector;

/**
 * Main interface for diagnostic collector operation.
 *
 * @param <T> Particular type of {@link CollectorContext} supported by the collector
 */
public interface Collector<T extends CollectorContext> {

    /**
     * Returns the name of this collector. The name may be used as an identifier, must be unique
     *
     * @return the name of this collector.
     */
    String getName();

    /**
     * Returns the description of this collector
     *
     * @return the description of this collector
     */
    String getDescription();

    /**
     * Returns the rank of this collector. <p>
     * The rank provides a simple way of ordering different Collectors. Higher ranked Collectors should take care about
     * preparation of resources required by other Collectors. This method is used for collector sorting.
     * </p>
     *
     * @return the rank of this collector
     */
    int getRank();

    /**
     * Returns representation of the particular type of {@link CollectorContext} supported by this collector.
     *
     * @return type supported by this collector
     */
    Class<T> getContextType();

    /**
     * Collects content to be added to the diagnostic archive using the specified {@link Archiver}
     *
     * @param context the collector context, which can be used to collect or filter the required content
     * @param archiver the Archiver to be used to add (i.e. archive) the contents to be collected
     * @throws CollectorException if the collector fails normally to collect content
     */
    void collect(T context, Archiver archiver) throws CollectorException;
}
