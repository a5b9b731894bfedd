/*
 * Checks that a collector named "osinfo" is part of the current run and throws a
 * CollectorException naming both collectors if it is not. collect gathers and archives nothing
 * itself. It takes the general CollectorContext and reports rank 0.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;

/**
 * This collector can only be executed together with the 'osinfo' collector;
 * it fails if that collector is not part of the current run.
 */
@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class ProcessInfoCollector implements Collector<CollectorContext> {

    // NAME is used both by getName and in the error message, so the message always shows the
    // collector's current name.
    public static final String NAME = "psinfo";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Collects the top twenty CPU-intensive operating system processes. Can only be executed together with 'osinfo' collector.";
    }

    @Override
    public int getRank() {
        return 0;
    }

    @Override
    public Class<CollectorContext> getContextType() {
        return CollectorContext.class;
    }

    // The context is cast to CollectorContext<?> so that its collector list can be streamed. Names
    // are compared with exact, case-sensitive equals, and findFirst stops at the first match. The
    // Optional's value is discarded, so only the presence of a matching collector matters; for
    // example, a run listing "OSInfo" but no "osinfo" still throws.
    @Override
    public void collect(CollectorContext context, Archiver archiver) throws CollectorException {
        ((CollectorContext<?>) context).getCollectors()
                .stream()
                .filter(collector -> collector.getName().equals("osinfo"))
                .findFirst()
                .orElseThrow(() -> new CollectorException("The '" + NAME + "' collector can only be executed together with 'osinfo' collector."));
    }
}
