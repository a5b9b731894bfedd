/*
 * Archives the heap dump directory that HeapDumpDirLocator finds, under the archive name
 * "heap_dumps", in offline or live runs; it is off by default.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.HeapDumpDirLocator;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live}, enabledByDefault = false)
public class HeapDumpsDirCollector extends RealmServerInstanceFileCollector {

    public HeapDumpsDirCollector() {
        // The archive name "heap_dumps" differs from "heapdumps", the collector name that getName
        // returns.
        super(new HeapDumpDirLocator(), "heap_dumps");
    }

    @Override
    public String getName() {
        return "heapdumps";
    }

    @Override
    public String getDescription() {
        return "Collects heap dumps directory of an UM server instance.";
    }

    // Returns the largest possible int, the same rank as the data and plugins collectors.
    @Override
    public int getRank() {
        return Integer.MAX_VALUE;
    }
}
