/*
 * Archives the license file that LicenseFileLocator finds, in offline and live runs; it is off by
 * default.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.LicenseFileLocator;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live}, enabledByDefault = false)
public class LicenseFileCollector extends RealmServerInstanceFileCollector {

    public LicenseFileCollector() {
        // Unlike the other file collectors here, it passes null instead of an archive name, so
        // naming follows RealmServerInstanceFileCollector's handling of null.
        super(new LicenseFileLocator(), null);
    }

    @Override
    public String getName() {
        return "license";
    }
    
    @Override
    public String getDescription() {
        return "Collects the license file of an UM server instance.";
    }
}
