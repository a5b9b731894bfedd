/*
 * Collects an instance's security file in offline and live modes by configuring the inherited
 * RealmServerInstanceFileCollector with a SecurityFileLocator.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.collectors.RealmServerInstanceFileCollector;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.SecurityFileLocator;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class SecurityFileCollector extends RealmServerInstanceFileCollector {

	public SecurityFileCollector() {
		// All locating and archiving is inherited; this class supplies only the locator, the "bin"
		// argument, and its own name and description.
		super(new SecurityFileLocator(), "bin");
	}

	@Override
	public String getName() {
		return "secfile";
	}
	
	@Override
	public String getDescription() {
		return "Collects the security file of an UM server instance.";
	}
}
