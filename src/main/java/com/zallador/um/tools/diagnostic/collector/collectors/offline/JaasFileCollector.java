/*
 * Archives the JAAS configuration that JaasFileLocator finds, under the archive name "bin", in
 * offline and live runs.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.JaasFileLocator;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class JaasFileCollector extends RealmServerInstanceFileCollector {

    // Uses the three-argument base constructor with false as the third value; the other file
    // collectors in this package use the two-argument form.
    public JaasFileCollector() {
        super(new JaasFileLocator(), "bin", false);
    }

    @Override
    public String getName() {
        return "jaas";
    }
    
    @Override
    public String getDescription() {
        return "Collects JAAS configuration of an UM server instance.";
    }

}
