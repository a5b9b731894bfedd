/*
 * Archives the "plugins" subdirectory of the instance directory under the archive name "plugins",
 * in offline and live runs. The location comes from an anonymous locator passed to the
 * file-collector base class.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.FileLocator;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.LocatorException;

import java.io.File;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class PluginsDirCollector extends RealmServerInstanceFileCollector {

    public PluginsDirCollector() {
        super(new FileLocator<RealmServerInstanceContext>() {
            @Override
            public File locate(RealmServerInstanceContext context) throws LocatorException {
                // The locator only builds the path from context.getDir(); it does not check here
                // that the directory exists.
                return new File(context.getDir(), "plugins");
            }
        }, "plugins");
    }

    @Override
    public String getName() {
        return "plugins";
    }

    @Override
    public String getDescription() {
        return "Collects plugins directory of an UM server instance.";
    }

    // Returns the same largest-int rank as the data and heap dump collectors.
    @Override
    public int getRank() {
        return Integer.MAX_VALUE;
    }
}
