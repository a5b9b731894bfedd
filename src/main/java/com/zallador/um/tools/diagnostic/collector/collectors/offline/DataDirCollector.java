/*
 * Archives the instance's data directory under the name "data", which is passed to the
 * file-collector base class. The directory comes from an anonymous locator that returns
 * context.getDataDir(). It runs only in offline mode and is off by default.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.FileLocator;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.LocatorException;

import java.io.File;

@CollectorInfo(supportedModes = {ExecutionMode.offline}, enabledByDefault = false)
public class DataDirCollector extends RealmServerInstanceFileCollector {

    public static final String NAME = "data";

    // NAME is both the collector's name and the archive name passed to the base constructor, so
    // changing the constant changes both together.
    public DataDirCollector() {
        super(new FileLocator<RealmServerInstanceContext>() {
            @Override
            public File locate(RealmServerInstanceContext context) throws LocatorException {
                return context.getDataDir();
            }
        }, NAME);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Collects data directory of an UM server instance.";
    }

    // Integer.MAX_VALUE is the largest rank value an int can hold; the plugins and heap dump
    // collectors return the same value.
    @Override
    public int getRank() {
        return Integer.MAX_VALUE;
    }
}
